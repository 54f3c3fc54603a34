/*
 * Absolute path of the app files directory, read once when the interface initializes.
 */
package com.soldelix.tonot.gallery.source;

import com.soldelix.tonot.gallery.model.GalleryContextHolder;

public interface MediaPaths {
    public static final String FILES_DIR = GalleryContextHolder.getContext().getFilesDir().getAbsolutePath();
}
