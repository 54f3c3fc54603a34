/*
 * Checks that the quick start guide shows after the first grant, pages through three titles each
 * with its own picture, closes the app on back, and never shows again on the next launch.
 */
package com.soldelix.tonot.app.glassbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashSet;
import java.util.Set;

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
        Set<Integer> images = new HashSet<>();
        for (String title : titles) {
            assertTrue(phone.screen(), phone.screen().contains(title));
            // Records the resource id each page's guide image was made from. Three distinct ids
            // mean three different pictures.
            images.add(shadowOf(((ImageView) phone.find("iv_guide")).getDrawable()).getCreatedFromResId());
            phone.play("tap:btn_quick_open");
        }
        assertEquals("each page shows its own picture", 3, images.size());
        // The open button is gone after the third tap, so the guide has no fourth page.
        assertFalse(phone.screen(), phone.screen().contains("#btn_quick_open"));

        phone.play("back");
        assertTrue(phone.isClosed());
        // The second launch skips the guide, so the app keeps a record that the guide was seen.
        phone = Phone.launch();
        phone.play("wait:1");
        assertFalse(phone.screen(), phone.screen().contains(titles[0]));
    }
}
