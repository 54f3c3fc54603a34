/*
 * Drives the app through scripted phone steps and checks the result in three places: the screen
 * dump, the Glass singleton's fields and the bond kept by SyncManager. Each step is a string
 * passed to Phone.play, such as "tap:<id or label>", "wait:<seconds>" or "glass:<command>". The
 * public launch() and bind() are also called by other test classes to reach a phone with a bound
 * glass. Every test calls launch() first, so the glass version is set before any screen reads it.
 */
package com.soldelix.tonot.app.glassbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.soldelix.tonot.R;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.framework.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The glass tab's search, bind, password and connect jobs, through the app's screens and the glass stand-in. */
@RunWith(AppProcessRunner.class)
public class GlassBindJobsTest {

    /** Launches the app on its glass tab; the glass runs the newest firmware, so no upgrade prompt comes. */
    public static Phone launch() throws Exception {
        Phone phone = Phone.launch();
        // UpgradeJobsTest finds "1.3.0" on the update server, so this version makes the glass
        // current. Without this line every bind would stop at a firmware prompt.
        Glass.get().version = "1.3.0";
        // "grant" passes the splash permission screen, and "back" leaves the first-run guide that
        // QuickStartFragmentTest shows after it.
        phone.play("grant");
        phone.play("back");
        return phone;
    }

    /**
     * Precondition: launch() has run and the glass is on. The steps search, pick the first listed
     * glass by its title, let the glass confirm, and return to the glass tab. Each wait:2 gives
     * the search and the bond time to finish before the next tap.
     */
    public static void bind(Phone phone) throws Exception {
        for (String step : "tap:btn_add_glass;wait:2;tap:textview_title;wait:2;glass:confirm;wait:2;tap:tab_glass".split(";")) {
            phone.play(step);
        }
    }

    /**
     * Reads strings from the top activity's resources, so the expected text matches what the app
     * shows in the test's locale.
     */
    private static String text(Phone phone, int id) {
        return phone.top().getString(id);
    }

    @Test
    public void searchFindsNoGlassWhileItIsOffThenListsIt() throws Exception {
        Phone phone = launch();
        phone.play("glass:off");
        phone.play("tap:btn_add_glass");
        // Waits long enough for a search with the glass off to end on the failure page.
        phone.waitFor(16);
        assertTrue(phone.screen(), phone.screen().contains(text(phone, R.string.str_search_failed)));

        phone.play("glass:on");
        // btn_operate on the failure page starts the search again, now with the glass on.
        phone.play("tap:btn_operate");
        phone.waitFor(2);
        // The screen dump writes each view as #id followed by its quoted text. A search that finds
        // the glass lists its name as a row title.
        assertTrue(phone.screen(), phone.screen().contains("#textview_title \"TONOT-5A3C\""));
    }

    @Test
    public void aSearchResumedFromItsTipsPageListsTheGlassWithNoFailurePage() throws Exception {
        Phone phone = launch();
        // The search is left for its tips page and resumed with back, and the glass turns on while
        // the search is still running. The wait below must then end with the glass listed, and not
        // on the failure page.
        for (String step : "glass:off;tap:btn_add_glass;tap:tv_search_failed_tips;back;glass:on".split(";")) {
            phone.play(step);
        }
        phone.waitFor(16);
        assertTrue(phone.screen(), phone.screen().contains("#textview_title \"TONOT-5A3C\""));
        assertFalse(phone.screen(), phone.screen().contains(text(phone, R.string.str_search_failed)));
    }

    @Test
    public void bluetoothTurnedOnAfterTheDeclinedDialogsScreenIsGoneIsNoCrash() throws Exception {
        Phone phone = launch();
        // With Bluetooth off, the add button opens the dialog that asks to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.play("tap:btn_add_glass");
        assertTrue(phone.screen(), phone.screen().contains(text(phone, R.string.str_open_bluetooth_tips)));
        // back declines the dialog, and restart rebuilds the app. The state broadcast below
        // therefore reaches a receiver whose screen is gone.
        phone.play("back");
        phone.play("restart");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The extras carry an OFF-to-ON change, in the form a real adapter reports it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        phone.play("wait:2");
        // The glass tab still shows after the broadcast, so the late state change did not crash
        // the app.
        assertTrue(phone.screen(), phone.screen().contains("#btn_add_glass"));
    }

    @Test
    public void bindWaitsForTheWearersConfirmAndStoresTheBond() throws Exception {
        Phone phone = launch();
        for (String step : "tap:btn_add_glass;wait:2;tap:textview_title;wait:2".split(";")) {
            phone.play(step);
        }
        // After the glass is picked, the bind waits on the confirm tip until the wearer confirms
        // on the glass.
        assertTrue(phone.screen(), phone.screen().contains(text(phone, R.string.str_need_user_confirm_tips)));

        phone.play("glass:confirm");
        phone.play("wait:2");
        phone.play("tap:tab_glass");
        assertTrue(phone.screen(), phone.screen().contains("#tv_glass_name \"TONOT-5A3C\""));
        // The stored bond must be the glass's own address and token. A later restart reconnects
        // using these values.
        assertEquals(Glass.get().address, SyncManager.getInstance().getBondAddress());
        assertEquals(Glass.get().token, SyncManager.getInstance().getBondToken());
    }

    @Test
    public void aWrongPasswordShowsItsTipAndTheRightOneBinds() throws Exception {
        Phone phone = launch();
        // Gives the glass a password, so the bind asks for it. 1357 is the wrong entry and 2468
        // the right one.
        phone.play("glass:password=2468");
        for (String step : "tap:btn_add_glass;wait:2;tap:textview_title;wait:2;type:et_input=1357;tap:btn_confirm;wait:2".split(";")) {
            phone.play(step);
        }
        assertTrue(phone.screen(), phone.screen().contains(text(phone, R.string.str_rebind_password_wrong_password)));

        // The password dialog stays open after a wrong entry, so the right one is typed into the
        // same et_input.
        phone.play("type:et_input=2468");
        phone.play("tap:btn_confirm");
        phone.play("wait:2");
        assertTrue(SyncManager.getInstance().isDeviceConnected());
        assertEquals(Glass.get().token, SyncManager.getInstance().getBondToken());
    }

    @Test
    public void aBoundGlassConnectsAfterARestartAndBindsAgainWhenBoundElsewhere() throws Exception {
        Phone phone = launch();
        // Restarting the app with the bond already stored must reconnect by itself within the
        // three-second wait.
        bind(phone);
        phone.play("restart");
        phone.play("wait:3");
        assertTrue(SyncManager.getInstance().isDeviceConnected());

        phone.play("glass:off");
        // Switching the glass off and binding it to another phone makes this phone's stored token
        // stale. Quick connect then shows the already-bonded dialog, and btn_positive starts a new
        // bind that needs the wearer's confirm again.
        phone.play("glass:other-phone");
        phone.play("tap:tab_glass");
        assertFalse(SyncManager.getInstance().isDeviceConnected());
        phone.play("glass:on");
        phone.play("tap:btn_connect_quick");
        phone.play("wait:2");
        assertTrue(phone.screen(), phone.screen().contains(text(phone, R.string.str_already_bond_title)));
        phone.play("tap:btn_positive");
        phone.play("wait:2");
        phone.play("glass:confirm");
        phone.play("wait:2");
        assertTrue(SyncManager.getInstance().isDeviceConnected());
        // After the rebind the stored token is the glass's new one.
        assertEquals(Glass.get().token, SyncManager.getInstance().getBondToken());
    }
}
