/*
 * Sets a password on the connected glasses. afterTextChanged enables confirm only for 4 to 16
 * characters. onConfirm runs SetPasswordTask on an IO thread and handles its integer result on the
 * main thread. The screen closes when the device is not connected as it becomes visible, or when a
 * GATT event reports a dropped connection while it is subscribed. mProcessing freezes validation
 * while a request is running.
 */
package com.soldelix.tonot.app.glassmanage;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.SetPasswordTask;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.input.InputFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SetPasswordFragment extends InputFragment {

    @Override
    protected void initLayout(FrameLayout rootView) {
        super.initLayout(rootView);

        setTitles(getString(R.string.str_set_password_frag_title),
                getString(R.string.str_set_password_subtitle));
        setCheckBox("", R.style.normal_checkbox);
        setTipText(getString(R.string.str_set_password_frag_input_tips),
                R.color.color_warning);

        setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        // With no device connected the screen closes at once. Otherwise it subscribes, and the
        // guard avoids registering twice across repeated visibility callbacks.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            finish();
        } else {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    protected void onFragmentInvisible(AppFragment prev) {
        super.onFragmentInvisible(prev);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean isCheckboxVisible() {
        return true;
    }

    @Override
    protected boolean isHintVisible() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        // A dropped connection closes the screen, whether or not a request is still running.
        if (GattSyncManager.isConnectionDropped(event.source, event.target)) {
            finish();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onConfirm() {
        AppUtil.hideSoftInput(getContext(), mEditText);
        setConfirmButton(getString(R.string.str_set_password_processing), R.style.first_choice_no_shadow);
        setConfirmEnabled(false);
        mProcessing = true;
        // The entered text is captured here, before the task moves to an IO thread.
        Observable.fromCallable(new SetPasswordTask(getText()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onPasswordSet, this::onSetPasswordError);
    }

    private void onSetPasswordError(Throwable throwable) {
        // Any thrown error becomes result -1, which takes the retry path in onPasswordSet.
        onPasswordSet(-1);
    }

    private void onPasswordSet(Integer result) {
        // 0 means success. Any other value restores and re-enables confirm for a retry, but only
        // while the fragment is attached.
        if (result == 0) {
            // The application context is used for the toast because the fragment finishes right
            // after.
            String message = GlassCore.getAppContext().getString(R.string.str_set_password_success);
            Toast.makeText(GlassCore.getAppContext(), message, Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (getActivity() != null) {
                setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
                setConfirmEnabled(true);
                mProcessing = false;
                setTipText(getString(R.string.str_set_password_failed), R.color.color_warning);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While a request is in flight, edits must not re-enable confirm, so validation is
        // skipped.
        if (mProcessing) {
            return;
        }

        // The length is untrimmed. For example, "abc" (3) disables confirm and shows the tip in
        // the warning color, while "abcd" (4) enables it and shows the same tip in the hint color.
        int length = s.toString().length();
        boolean lengthValid = true;
        if (length < 4 || length > 16) {
            lengthValid = false;
        }

        setConfirmEnabled(lengthValid);

        if (lengthValid) {
            setTipText(getString(R.string.str_set_password_frag_input_tips),
                    R.color.app_text_hint);
        } else {
            setTipText(getString(R.string.str_set_password_frag_input_tips),
                    R.color.color_warning);
        }
    }
}
