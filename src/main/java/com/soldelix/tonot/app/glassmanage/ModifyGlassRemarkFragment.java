/*
 * Edits the glasses' remark name. The field is prefilled with SyncManager's current bond name and
 * its length is checked as the user types. Confirming writes the raw text under "bond_device_name"
 * in the GlassCore data store and finishes with RESULT_OK, and the caller then re-reads the bond
 * name for display. The valid range is 1 to 16 characters after trimming, applied both to the
 * confirm button state and to the keyboard's Done action.
 */
package com.soldelix.tonot.app.glassmanage;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.uibase.input.InputFragment;

public class ModifyGlassRemarkFragment extends InputFragment {

    private String currentRemark;

    @Override
    protected void initLayout(FrameLayout rootView) {
        super.initLayout(rootView);
        setTitles(getString(R.string.str_modify_remark), "");
        mEditText.setHint(R.string.str_input_hint);
        currentRemark = SyncManager.getInstance().getBondName();
        // With no current name, confirm starts disabled until onTextChanged sees valid input.
        if (!TextUtils.isEmpty(currentRemark)) {
            mEditText.setText(currentRemark);
        } else {
            setConfirmEnabled(false);
        }
        setupEditor();
        mEditText.requestFocus();
        mEditText.setSelection(mEditText.getText().length());
        AppUtil.toggleSoftInput(getActivity(), mEditText);
        setCheckBox("", 0);
        setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
    }

    private void setupEditor() {
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Done confirms only for 1 to 16 trimmed characters. For example, three
                        // spaces trim to 0 and the action returns false, leaving the default
                        // keyboard handling in place.
                        int inputLength = mEditText.getText().toString().trim().length();
                        if (inputLength >= 1 && inputLength <= 16) {
                            onConfirm();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onConfirm() {
        // The stored value is the untrimmed text, so leading or trailing spaces are kept.
        GlassCore.getDataStore().putDeviceValue("bond_device_name", mEditText.getText().toString(), true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text disables confirm with no warning. Whitespace-only text, or more than 16
        // characters after trimming, disables it and shows the length tip. For example, 17 letters
        // shows the tip, and 16 letters enables confirm.
        if (TextUtils.isEmpty(s)) {
            setConfirmEnabled(false);
            setTipText("", R.color.app_text);
        } else if (s.toString().trim().length() < 1 || s.toString().trim().length() > 16) {
            setConfirmEnabled(false);
            setTipText(getString(R.string.str_remark_length_limit), R.color.color_warning);
        } else {
            setConfirmEnabled(true);
            setTipText("", R.color.app_text);
        }
    }
}
