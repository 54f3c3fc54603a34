package com.soldelix.tonot.host;

/*
 * Stand-in for the part of Android that Robolectric leaves out: binding the app's own services.
 * Android starts a bound service of the manifest and hands its binder to the app's
 * ServiceConnection; Robolectric hands a null binder unless told which one.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Phone {
    private Phone() {
    }

    /** Binds each service of the manifest whose action the app binds with (its SYNC_SERVICE). */
    @SuppressWarnings("unchecked")
    public static void bindAppServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app.getPackageName() + ".SYNC_SERVICE").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }
}
