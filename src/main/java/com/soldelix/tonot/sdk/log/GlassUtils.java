/*
 * Static helpers used across the SDK: Bluetooth and GPS state checks, null-tolerant delete, rename
 * and close wrappers, and path and directory helpers. It also has media metadata readers that turn
 * a file into a millisecond timestamp or duration, and MediaStore scan and delete calls that take
 * their Context from GlassCore.getAppContext(). Failures mostly come back as false or 0, often
 * with a log line, rather than as an exception. getVideoDuration is the only method that declares
 * IOException.
 */
package com.soldelix.tonot.sdk.log;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.soldelix.tonot.sdk.core.GlassCore;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GlassUtils {
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false both when the device has no Bluetooth adapter (null) and when the adapter
        // is turned off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Any exception from the provider check is logged and reported as disabled.
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.error("GlassUtils", "failed to check gps state");
            return false;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns true for a null argument or a successful close, and false only when close throws
     * IOException; other exceptions propagate.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    public static boolean deleteFile(File file) {
        // A null file counts as success; otherwise the result of File.delete is logged and
        // returned.
        boolean result = true;
        if (file != null) {
            result = file.delete();
            Logger.infoFormatted("GlassUtils", "delete file %s, result: %b", file.getPath(), result);
        }

        return result;
    }

    public static boolean renameFile(File source, File dest) {
        // A null source counts as success, and nothing is renamed.
        boolean result = true;
        if (source != null) {
            result = source.renameTo(dest);
            Logger.debugFormatted("GlassUtils", "rename file %s -> %s, result: %b", source.getAbsolutePath(), dest.getAbsolutePath(), result);
        }

        return result;
    }

    public static String joinPath(String parent, String child) {
        // File inserts the separator, and getAbsolutePath resolves a relative parent against the
        // working directory, so ("a", "b") becomes <cwd>/a/b.
        File file = new File(parent, child);
        return file.getAbsolutePath();
    }

    public static int getVideoDuration(String filepath) throws IOException {
        // Returns the METADATA_KEY_DURATION value in milliseconds, or 0 when the key is absent.
        // The retriever is released in finally even when setDataSource throws.
        int mediaLen = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filepath);
            String mediaLenStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if(mediaLenStr != null) {
                mediaLen = Integer.parseInt(mediaLenStr);
            }
        } finally {
            retriever.release();
        }
        return mediaLen;
    }

    public static boolean createDirectory(String path) {
        File file = new File(path);
        // An existing path succeeds only if it is a directory. Otherwise mkdirs creates any
        // missing parents and returns false if the directory could not be made.
        if (file.exists()) {
            return file.isDirectory();
        } else {
            return file.mkdirs();
        }
    }

    public static long getImageDateTaken(String path) {
        long timeInMillis = 0L;

        try {
            ExifInterface exif = new ExifInterface(path);
            // The EXIF DateTime text is parsed with the pattern below in the device's default time
            // zone. The result stays 0 when the tag is missing or when reading or parsing fails.
            String dateTaken = exif.getAttribute("DateTime");
            if (null != dateTaken) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                timeInMillis = sdf.parse(dateTaken).getTime();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMillis;
    }

    public static long getVideoCreationDate(String path) {
        long timeInMillis = 0L;

        try {
            // mp4parser reads the container, and the creation time comes from the last track's
            // metadata. Any exception, or a track with no creation time, leaves the result at 0.
            Movie movie = MovieCreator.build(path);
            List<Track> tracks = movie.getTracks();
            if (tracks != null && tracks.size() > 0) {
                Date date = tracks.get(tracks.size() - 1).getTrackMetaData().getCreationTime();
                if (date != null) {
                    timeInMillis = date.getTime();
                }
            }
        } catch (Exception e) {
            Logger.info("GlassUtils", "get VideoCreationDate failed");
        }

        return timeInMillis;
    }

    public static void scanMediaFile(String filepath, boolean isVideo) {
        if (!TextUtils.isEmpty(filepath)) {
            Context context = GlassCore.getAppContext();
            // The MIME type comes from a fixed extension, mp4 or jpg, chosen by isVideo, not from
            // the file's own name. The null callback means no completion notice is delivered.
            MediaScannerConnection.scanFile(context, new String[]{filepath}, new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension(isVideo ? "mp4" : "jpg")}, null);
        }

    }

    public static void deleteMediaFile(String filepath, boolean isVideo) {
        if (!TextUtils.isEmpty(filepath)) {
            Context context = GlassCore.getAppContext();
            ContentResolver resolver = context.getContentResolver();
            if (isVideo) {
                // Removes MediaStore rows whose _data column equals filepath, using the video or
                // image table according to isVideo.
                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filepath});
            } else {
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filepath});
            }
        }

    }

    public static boolean isValidPort(int value) {
        // Accepts port numbers 1 to 65535 inclusive; 0 and negatives are rejected.
        return value > 0 && value <= 65535;
    }
}
