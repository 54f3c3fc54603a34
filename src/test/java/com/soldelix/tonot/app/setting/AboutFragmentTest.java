/*
 * Opens About from the settings tab, checks the shown app version, then checks that the usage
 * entry loads the help centre URL into its WebView.
 */
package com.soldelix.tonot.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppProcessRunner.class)
public class AboutFragmentTest {

    @Test
    public void theSettingsTabOpensAboutWithTheVersionAndTheHelpPage() throws Exception {
        Phone phone = Phone.launch();
        phone.play("grant");
        phone.play("back");
        phone.play("tap:tab_settings");
        // Entries are tapped by their label text, read from the app's resources.
        phone.play("tap:" + phone.top().getString(R.string.str_glass_about));
        assertTrue(phone.screen(), phone.screen().contains("#tv_app_version \"Version 1.0.0\""));

        phone.play("back");
        phone.play("tap:" + phone.top().getString(R.string.str_glass_usage));
        WebView page = phone.top().findViewById(R.id.wv_content);
        // The WebView's shadow records the last URL it was told to load.
        assertEquals(phone.top().getString(R.string.url_help_center), shadowOf(page).getLastLoadedUrl());
    }
}
