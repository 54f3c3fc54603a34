/*
 * Carries a gallery query's source type and media type and copies them to and from a Bundle under
 * the same two keys, so writeToBundle followed by fromBundle restores both fields.
 */
package com.soldelix.tonot.gallery.bitmap;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Locale;

public class GalleryQuery {
    public int mediaType;
    public String sourceType;

    public static GalleryQuery fromBundle(Bundle bundle) {
        GalleryQuery galleryQuery = new GalleryQuery();
        galleryQuery.sourceType = bundle.getString("query_source_type");
        // A missing media type reads back as 3; a missing source type as null.
        galleryQuery.mediaType = bundle.getInt("query_media_type", 3);
        return galleryQuery;
    }

    public static void writeToBundle(GalleryQuery galleryQuery, Bundle bundle) {
        bundle.putString("query_source_type", galleryQuery.sourceType);
        bundle.putInt("query_media_type", galleryQuery.mediaType);
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.ENGLISH, "source: %s, type: %d", this.sourceType, this.mediaType);
    }
}
