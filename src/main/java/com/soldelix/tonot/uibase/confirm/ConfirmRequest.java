/*
 * Builds the argument Bundle for a ConfirmFragment: the constructor sets a status-bar flag, and
 * each setter adds title, content, button, checkbox or cancel-code entries under fixed string
 * keys. getParams hands out that same Bundle.
 */
package com.soldelix.tonot.uibase.confirm;

import android.os.Bundle;

import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.request.FragmentRequest;

public class ConfirmRequest implements FragmentRequest {

    public ConfirmRequest() {
        params = new Bundle();
        params.putBoolean("fragment_keep_status_bar", true);
    }

    public void setTitle(String title) {
        params.putString("prompfragment:title", title);
    }

    public void setContent(CharSequence content) {
        params.putCharSequence("promptfragment:content", content);
    }

    /**
     * Values can only be looked up under these exact strings, so the keys, prefixes included, must
     * not be changed apart from the code that reads them.
     */
    public void setNegativeButton(String negative, int style) {
        params.putString("promptfragment:negative", negative);
        params.putInt("prompfragment:cancel_button_style", style);
    }

    public void setPositiveButton(String positive, int style) {
        params.putString("promptfragment:positive", positive);
        params.putInt("prompfragment:ok_button_style", style);
    }

    public void setCheckBox(String checkText, int textStyle, boolean checked) {
        params.putString("promptfragment:checkbox_text", checkText);
        params.putInt("promptfragment:checkbox_style", textStyle);
        params.putBoolean("promptfragment:checkbox_is_check", checked);
    }

    public void setCanceledResultCode(int code) {
        params.putInt("code_result_canceled", code);
    }

    @Override
    public Bundle getParams() {
        // Returns the live Bundle, so setters called after this still change what the caller
        // holds.
        return params;
    }

    @Override
    public Class<? extends AppFragment> getFragmentClass() {
        return ConfirmFragment.class;
    }
    private Bundle params;
}
