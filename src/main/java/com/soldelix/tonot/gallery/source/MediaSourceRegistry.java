/*
 * Static map from source ids to GalleryLoader classes, from which create builds a new instance on
 * each call.
 */
package com.soldelix.tonot.gallery.source;

import com.soldelix.tonot.gallery.model.GalleryLoader;

import java.util.HashMap;
import java.util.Map;

public class MediaSourceRegistry {
    private static Map<String, Class<? extends GalleryLoader>> sources = new HashMap<String, Class<? extends GalleryLoader>>();

    /**
     * Registering an id again replaces the earlier class.
     */
    public static synchronized void register(String id, Class<? extends GalleryLoader> source) {
        sources.put(id, source);
    }

    /**
     * Unknown ids throw a RuntimeException; the class needs a public no-arg constructor, and
     * reflection errors propagate to the caller.
     */
    public static synchronized GalleryLoader create(String id) throws Exception {
        if(!sources.containsKey(id))
            throw new RuntimeException("can't found MediaSource for " + id);

        Class<? extends GalleryLoader> clazz = sources.get(id);
        return clazz.getConstructor().newInstance();
    }
}
