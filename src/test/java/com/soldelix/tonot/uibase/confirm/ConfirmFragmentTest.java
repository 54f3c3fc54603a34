/*
 * Starts a confirm fragment for a result from a host fragment, ticks its checkbox, taps its
 * positive button and checks what comes back through onFragmentFinish. The main looper is idled
 * after each transaction and click, so posted fragment work has run before views are looked up or
 * results are read.
 */
package com.soldelix.tonot.uibase.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.AppFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.soldelix.tonot.host.AppProcessRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppProcessRunner.class)
public class ConfirmFragmentTest {

    /**
     * Inflates fragment_full_screen as its view and keeps the codes and bundle of the last finish
     * call; -1 means none has come yet.
     */
    public static class HostFragment extends AppFragment {
        int reqCode = -1;
        int resultCode = -1;
        Bundle result;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_full_screen, container, false);
        }

        @Override
        public void onFragmentFinish(int reqCode, int resultCode, Bundle token, Bundle result) {
            super.onFragmentFinish(reqCode, resultCode, token, result);
            this.reqCode = reqCode;
            this.resultCode = resultCode;
            this.result = result;
        }
    }

    @Test
    public void positiveAnswerReturnsOkWithCheckboxState() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set before setup creates the activity, because AppCompat views need an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        HostFragment host = new HostFragment();
        // commitNow attaches the host at once, so it can start the confirm fragment right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ConfirmRequest request = new ConfirmRequest();
        request.setTitle("Switch tabs?");
        request.setPositiveButton("OK", R.style.first_choice_no_shadow);
        // The checkbox starts unchecked; the click below checks it, so the result reports true.
        request.setCheckBox("Do not remind again", R.style.normal_checkbox, false);
        host.startFragmentForResult(42, request);
        shadowOf(Looper.getMainLooper()).idle();

        View confirm = host.getChildFragmentManager().findFragmentById(R.id.fl_fragment_content_container).getView();
        // No negative button was set, so it is hidden.
        assertEquals(View.GONE, confirm.findViewById(R.id.btn_negative).getVisibility());
        confirm.findViewById(R.id.cb_confirm).performClick();
        confirm.findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42, host.reqCode);
        assertEquals(AppFragment.RESULT_OK, host.resultCode);
        assertTrue(host.result.getBoolean("checkbox_is_checked"));
        // Finishing also popped the confirm fragment off the host's child back stack.
        assertEquals(0, host.getChildFragmentManager().getBackStackEntryCount());
    }
}
