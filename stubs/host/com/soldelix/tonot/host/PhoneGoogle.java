/*
 * Answers availability from one static switch shared by every instance, and seeds Robolectric's
 * AccountManager shadow for the sign-in steps.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for the phone's Google Play services and Google account (host services, not rebuilt):
 * a shadow of the served GoogleApiAvailability's check, which answers from whether the phone has
 * Play services (it has by default; step play-services:off takes them away), and the step
 * google:account=<name>, which adds a com.google account to the phone with an auth token for the
 * YouTube scope, as if the user had allowed the app it (Robolectric's AccountManager shadow keeps both).
 */

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(GoogleApiAvailability.class)
public class PhoneGoogle {
    private static final String YOUTUBE_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube";
    private static boolean playServices = true;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Neither the context nor minApkVersion is read, unlike GoogleApiAvailability, which can
        // answer that an update is required.
        return playServices ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** Step play-services:on|off. */
    public static void setPlayServices(boolean on) {
        playServices = on;
    }

    /** Step google:account=<name>: the account signed in on the phone, with a new token for the YouTube scope. */
    public static void addAccount(String name) {
        Account account = new Account(name, "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, YOUTUBE_SCOPE, UUID.randomUUID().toString());
    }
}
