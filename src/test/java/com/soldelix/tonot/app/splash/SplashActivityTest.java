/*
 * Checks the splash screen: granting permissions leads to MainActivity with its gallery, glass and
 * settings tabs, and denying keeps SplashActivity open with the storage permission dialog.
 */
package com.soldelix.tonot.app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.MainActivity;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppProcessRunner.class)
public class SplashActivityTest {

    @Test
    public void grantedPermissionsLeadToTheMainScreenWithItsThreeTabs() throws Exception {
        Phone phone = Phone.launch();
        phone.play("grant");
        // The grant alone is enough to reach MainActivity. The quick start guide shows within it.
        assertEquals(MainActivity.class, phone.top().getClass());
        assertNotNull(phone.find("tab_gallery"));
        assertNotNull(phone.find("tab_glass"));
        assertNotNull(phone.find("tab_settings"));
    }

    @Test
    public void aDeniedPermissionShowsItsDialog() throws Exception {
        Phone phone = Phone.launch();
        phone.play("deny");
        // Denial leaves the splash screen on top, with its dialog showing.
        assertEquals(SplashActivity.class, phone.top().getClass());
        String tips = phone.top().getString(R.string.str_splash_no_storage_permission);
        assertTrue(phone.screen(), phone.screen().contains(tips));
    }
}
