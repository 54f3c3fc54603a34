/*
 * Base for the two-field screen. initViews binds the title, tips, both inputs and the buttons, and
 * hides the title unless shouldShowTitle returns true. It then wires confirm to onConfirm and
 * cancel to onCancel and calls initLayout last. Unlike InputFragment, it is concrete, installs no
 * TextWatcher and has no checkbox, and its onConfirm does nothing until overridden. The setters
 * use the bound views, so they work only from initLayout onward.
 */
package com.soldelix.tonot.uibase.input;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

/**
 * Two-line input screen (an SSID and a password): a title and tips line, the two inputs, a
 * coloured tip and confirm/cancel buttons. Subclasses set the texts in initLayout and act in
 * onConfirm.
 */
public class TwoInputFragment extends FullScreenFragment {

    /**
     * The first and second inputs of the layout, exposed so subclasses can read or fill them.
     */
    protected EditText mSsidEditText;
    protected EditText mPasswordEditText;
    /**
     * Set by subclasses while a confirm is being handled.
     */
    protected boolean mProcessing = false;

    private TextView titleView;
    private TextView subTitleView;
    private TextView tipView;
    private Button confirmButton;
    private Button cancelButton;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_two_input_fragment;
    }

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        super.initViews(contentView, savedInstanceState);
        titleView = contentView.findViewById(R.id.tv_title);
        subTitleView = contentView.findViewById(R.id.tv_sub_title);
        mSsidEditText = contentView.findViewById(R.id.et_first_input);
        mPasswordEditText = contentView.findViewById(R.id.et_second_input);
        tipView = contentView.findViewById(R.id.tv_tips);
        confirmButton = contentView.findViewById(R.id.btn_confirm);
        cancelButton = contentView.findViewById(R.id.btn_cancel);

        // The title's visibility is decided only here, so setTips changes its text but never shows
        // a hidden title.
        titleView.setVisibility(shouldShowTitle() ? View.VISIBLE : View.GONE);
        confirmButton.setOnClickListener(v -> onConfirm());
        cancelButton.setOnClickListener(v -> onCancel());
        initLayout((FrameLayout) contentView);
    }

    /**
     * Called once the views are bound; subclasses set their texts here.
     */
    protected void initLayout(FrameLayout rootView) {
    }

    protected boolean shouldShowTitle() {
        return false;
    }

    /**
     * Empty by default, so the confirm button does nothing unless a subclass overrides this.
     */
    protected void onConfirm() {
    }

    protected void onCancel() {
        // Answers RESULT_CANCELED and closes, as the one-line screen does.
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void setTips(String title, String tips) {
        titleView.setText(title);
        subTitleView.setText(tips);
        // A null or empty tips string hides the tips line.
        subTitleView.setVisibility(TextUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
    }

    protected void setTipText(String text, int colorRes) {
        tipView.setText(text);
        // colorRes is resolved through getContext, so call this only while the fragment is
        // attached.
        tipView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    protected void setConfirmButton(String text, int style) {
        confirmButton.setText(text);
        // The style is applied without a zero check, so it must be a valid style id.
        TextViewCompat.setTextAppearance(confirmButton, style);
    }

    protected void setCancelButton(String text, int style) {
        cancelButton.setText(text);
        TextViewCompat.setTextAppearance(cancelButton, style);
    }

    protected void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }
}
