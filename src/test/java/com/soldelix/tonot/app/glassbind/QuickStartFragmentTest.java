package com.soldelix.tonot.app.glassbind;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldelix.tonot.R;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppProcessRunner.class)
public class QuickStartFragmentTest {

    @Test
    public void theGuideOpensOnceAndPagesThrough() throws Exception {
        Phone phone = Phone.launch();
        phone.play("grant");
        String[] titles = {
                phone.top().getString(R.string.str_quick_start_main_title_1),
                phone.top().getString(R.string.str_quick_start_main_title_2),
                phone.top().getString(R.string.str_quick_start_main_title_3)};
        for (String title : titles) {
            assertTrue(phone.screen(), phone.screen().contains(title));
            phone.play("tap:btn_quick_open");
        }
        assertFalse(phone.screen(), phone.screen().contains("#btn_quick_open"));

        phone.play("back");
        assertTrue(phone.isClosed());
        phone = Phone.launch();
        phone.play("wait:1");
        assertFalse(phone.screen(), phone.screen().contains(titles[0]));
    }
}
