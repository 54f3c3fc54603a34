/*
 * Stages each download in a "<name>.tmp" file inside one cache directory and finalizes it on
 * commit. open records the temporary file and the final name for every stream it returns, and
 * commit closes that stream, then renames the file to the bare name on success or deletes it on
 * failure.
 */
package com.soldelix.tonot.sdk.download;

import android.util.Pair;

import com.soldelix.tonot.sdk.log.GlassUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileCacheStore implements CacheStore {
    private File cacheDir;
    private String fileName;
    private Map<OutputStream,Pair<File,String>> openStreams;

    public FileCacheStore(String fileFolder, String fileName) throws IOException {
        // Construction fails with IOException whenever GlassUtils.createDirectory reports false,
        // so no instance is built around a folder that could not be made.
        if(!GlassUtils.createDirectory(fileFolder)){
            throw new IOException("make directory failed, path: " + fileFolder);
        }
        this.cacheDir = new File(fileFolder);
        this.fileName = fileName;
        this.openStreams = new HashMap<>();



    }

    @Override
    public OutputStream open(String name) throws IOException {
        File cacheFile = new File(cacheDir, name + ".tmp");
        OutputStream stream = new FileOutputStream(cacheFile);
        openStreams.put(stream,new Pair<>(cacheFile,name));
        return stream;
    }

    @Override
    public void commit(OutputStream outputStream, boolean success) throws IOException {
        if (outputStream == null) {
            return;
        }
        // A stream that open did not return, or one already committed, has no entry and is
        // ignored, so committing the same stream twice does nothing the second time.
        Pair<File,String> pair = openStreams.get(outputStream);
        if(pair == null){
            return;
        }
        openStreams.remove(outputStream);
        GlassUtils.closeQuietly(outputStream);
        if (!success) {
            GlassUtils.deleteFile(pair.first);
        } else {
            GlassUtils.renameFile(pair.first, new File(cacheDir, pair.second + ""));
        }
    }

    public String getAbsolutePath(){
        return cacheDir.getAbsolutePath();
    }

}
