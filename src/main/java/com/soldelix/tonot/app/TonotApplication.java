/*
 * Sets up app-wide services once per process in onCreate, each step using what the earlier ones
 * made ready. The package's version name goes into AppProperties, file logging is wired before the
 * glass SDK starts, so the SDK's log lines already have a writer, and the plugins and the media
 * source registry are set last.
 */
package com.soldelix.tonot.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.core.Initializable;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.gallery.model.GalleryContextHolder;
import com.soldelix.tonot.gallery.source.GlassMediaSource;
import com.soldelix.tonot.gallery.source.MediaSourceRegistry;
import com.soldelix.tonot.plugin.externalshare.Plugin;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.sync.GlassEventReceiver;
import com.veldafen.olog.NativeLogWriter;
import com.veldafen.olog.OLog;

/**
 * Starts the app's parts in the order their code needs: AppProperties before DataCenter and
 * StoragePaths, the log writers, the glass SDK, then the plugins and the gallery's data source.
 */
public class TonotApplication extends Application {
    /** The glasses advertise a Bluetooth name that starts with this, as their hotspot's SSID does. */
    private static final String GLASS_NAME_PREFIX = "TONOT";

    @Override
    public void onCreate() {
        super.onCreate();
        // versionName() yields "" when the package lookup fails, so initialization still goes on.
        AppProperties.initialize(this, versionName());
        DataCenter.getInstance().init(this);

        // StoragePaths.logDir is read only after the two inits above have run; log lines go to
        // app.log in that directory.
        OLog.setWriter(new NativeLogWriter(StoragePaths.logDir, "app.log", "tonot"));
        // The glass SDK's log calls are routed into OLog, so they land in the same log file.
        Logger.setWriter(new Logger.LogWriter() {
            @Override
            public void logWriter(int priority, String tag, String msg) {
                // Numeric priorities map 0 to verbose, 1 to debug, 2 to info and 3 to warn; any
                // other value, such as 4 or -1, is logged as an error.
                switch (priority) {
                    case 0: OLog.v(tag, msg); break;
                    case 1: OLog.d(tag, msg); break;
                    case 2: OLog.i(tag, msg); break;
                    case 3: OLog.w(tag, msg); break;
                    default: OLog.e(tag, msg); break;
                }
            }
        });

        GalleryContextHolder.initContext(this);
        // GLASS_NAME_PREFIX is handed to the SDK together with the receiver for glass events.
        GlassCore.getInstance().init(this, GLASS_NAME_PREFIX, new GlassEventReceiver());

        // Plugins are initialized in array order, once each; a new plugin means adding it to this
        // array.
        for (Initializable plugin : new Initializable[]{new Plugin()}) {
            plugin.init();
        }
        // The source is registered as a class under the key "gallery_source_glass", not as an
        // instance.
        MediaSourceRegistry.register("gallery_source_glass", GlassMediaSource.class);
    }

    private String versionName() {
        try {
            // Flag 0 asks for the basic package info only, which is enough for versionName.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
