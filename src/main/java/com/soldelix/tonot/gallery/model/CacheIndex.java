/*
 * Holds the list of index entries and round-trips it as one JSON array through a file, using the
 * shared Gson instance.
 */
package com.soldelix.tonot.gallery.model;

import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.sdk.log.IOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CacheIndex {
    public ArrayList<CacheIndexNode> items = new ArrayList<>();

    public void load(File path) {
        String content = IOUtils.readFileToString(path.getAbsolutePath());
        // TypeToken keeps the generic element type, so Gson builds CacheIndexNode objects rather
        // than maps.
        Type type = new TypeToken<ArrayList<CacheIndexNode>>() {}.getType();
        items = GsonHolder.getGson().fromJson(content, type);
    }

    public void save(File path) throws IOException {
        String content = GsonHolder.getGson().toJson(items);
        List<String> lines = new ArrayList<>();
        lines.add(content);
        // The JSON is written as a single line into the file's parent directory, under the file's
        // own name.
        IOUtils.writeLinesToFile(path.getParent(), path.getName(), lines);
    }
}
