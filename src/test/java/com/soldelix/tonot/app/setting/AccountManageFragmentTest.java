/*
 * Checks the QQ row on the accounts page: unbound at first, bound with the signed-in nickname
 * after one tap, and back to unbound after a second tap and the confirm, with a toast.
 */
package com.soldelix.tonot.app.setting;

import static org.junit.Assert.assertTrue;

import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppProcessRunner.class)
public class AccountManageFragmentTest {

    /** QQ sign-in through QQLoginActivity and the QQ SDK stand-in; the nickname it stores shows; unbinding asks first. */
    @Test
    public void signsInToQqShowsTheNicknameAndUnbindsAfterTheConfirm() throws Exception {
        Phone phone = Phone.launch();
        phone.play("grant");
        phone.play("back");
        phone.play("tap:tab_settings");
        phone.play("tap:Accounts");
        assertTrue(phone.screen(), phone.screen().contains("\"Not bound\""));

        // On an unbound row, the tap signs in at once and shows the stored nickname.
        phone.play("tap:QQ");
        assertTrue(phone.screen(), phone.screen().contains("\"Local QQ user\""));

        // On a bound row, the same tap asks before unbinding. Only OK clears the binding.
        phone.play("tap:QQ");
        assertTrue(phone.screen(), phone.screen().contains("\"Unbind your QQ account?\""));
        phone.play("tap:OK");
        assertTrue(phone.screen(), phone.screen().contains("\"Not bound\""));
        assertTrue(phone.screen(), phone.screen().contains("toast: QQ account unbound"));
    }
}
