/*
 * Turns file paths into a share chooser Intent. Each path becomes a FileProvider content URI, the
 * action depends on how many there are, and the MIME type is fixed by the image or video entry
 * point.
 */
package com.soldelix.tonot.gallery.bitmap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.soldelix.tonot.gallery.model.GalleryContextHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds system share choosers for local images or videos, handing the files out through the
 * app's FileProvider (authority: package name + ".provider").
 */
public class ShareIntentFactory {

    public static Intent createImageShareIntent(String chooserTitle, ArrayList<String> paths) {
        return createShareIntent(chooserTitle, paths, "image/*");
    }

    public static Intent createVideoShareIntent(String chooserTitle, ArrayList<String> paths) {
        return createShareIntent(chooserTitle, paths, "video/*");
    }

    /**
     * One file goes out as ACTION_SEND, several as ACTION_SEND_MULTIPLE.
     */
    private static Intent createShareIntent(String chooserTitle, ArrayList<String> paths, String type) {
        Context context = GalleryContextHolder.getContext();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths.
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path)));
        }
        Intent shareIntent = new Intent();
        if (uris.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            // An empty path list also lands here and produces an ACTION_SEND_MULTIPLE with no
            // streams.
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        shareIntent.setType(type);
        // Lets the app picked in the chooser read the content URIs without holding storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(shareIntent, chooserTitle);
    }
}
