/*
 * Base for single-field input screens. initViews binds the views and applies the subclass choices:
 * password input, checkbox visibility and tip visibility. It then registers the fragment as its
 * own TextWatcher, wires the buttons and calls initLayout. The text and style setters use the
 * bound views, so they work only from initLayout onward. When visible, the screen can focus the
 * input and request the keyboard, and confirm goes to a set listener or to onConfirm.
 */
package com.soldelix.tonot.uibase.input;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

/**
 * One-line input screen: a title and subtitle, the input, a coloured tip under it, an optional
 * checkbox and confirm/cancel buttons. Subclasses set the texts in initLayout, watch the input
 * through the TextWatcher methods and act in onConfirm.
 */
public abstract class InputFragment extends FullScreenFragment implements TextWatcher {

    /**
     * Exposed so subclasses can read or prefill the input directly. getText returns its contents
     * as a String.
     */
    protected EditText mEditText;
    /**
     * Set by subclasses while a confirm is being handled.
     */
    protected boolean mProcessing = false;

    private TextView titleView;
    private TextView subTitleView;
    private TextView tipView;
    private CheckBox checkBox;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Stays null until setOnConfirmClickListener is called.
     */
    private View.OnClickListener confirmClickListener;

    @Override
    protected int getLayoutId() {
        return getInputLayoutResId();
    }

    /**
     * An overriding layout must still contain every id that initViews looks up and have a
     * FrameLayout root, because initLayout receives the content view cast to FrameLayout.
     */
    protected int getInputLayoutResId() {
        return R.layout.layout_input_fragment;
    }

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        super.initViews(contentView, savedInstanceState);
        titleView = contentView.findViewById(R.id.tv_title);
        subTitleView = contentView.findViewById(R.id.tv_sub_title);
        mEditText = contentView.findViewById(R.id.et_input);
        tipView = contentView.findViewById(R.id.tv_tips);
        checkBox = contentView.findViewById(R.id.cb_input);
        confirmButton = contentView.findViewById(R.id.btn_confirm);
        cancelButton = contentView.findViewById(R.id.btn_cancel);

        if (isPasswordInput()) {
            // Replaces the whole input type, so any type set in the layout is dropped on password
            // screens.
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        checkBox.setVisibility(isCheckboxVisible() ? View.VISIBLE : View.GONE);
        tipView.setVisibility(isHintVisible() ? View.VISIBLE : View.GONE);
        // The fragment watches its own input. The three TextWatcher methods are empty here for
        // subclasses to override.
        mEditText.addTextChangedListener(this);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        cancelButton.setOnClickListener(v -> onCancel());
        // Called last, so the subclass sees every view bound and every default applied.
        initLayout((FrameLayout) contentView);
    }

    /**
     * Called once the views are bound; subclasses set their texts here.
     */
    protected void initLayout(FrameLayout rootView) {
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        if (isKeyboardAutoShow()) {
            // The input takes focus first because showSoftInput works on the focused view.
            // SHOW_IMPLICIT is only a request that the system may decline.
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onConfirmClicked(View v) {
        // A listener set through setOnConfirmClickListener takes the place of onConfirm.
        if (confirmClickListener != null) {
            confirmClickListener.onClick(v);
        } else {
            onConfirm();
        }
    }

    protected abstract void onConfirm();

    protected void onCancel() {
        // Cancel answers RESULT_CANCELED and closes. Subclasses override it to do more.
        setResult(RESULT_CANCELED);
        finish();
    }

    protected boolean isKeyboardAutoShow() {
        return false;
    }

    protected boolean isPasswordInput() {
        return false;
    }

    protected boolean isCheckboxVisible() {
        return false;
    }

    protected boolean isHintVisible() {
        return true;
    }

    protected String getText() {
        return mEditText.getText().toString();
    }

    protected void setTitles(String title, String subTitle) {
        titleView.setText(title);
        subTitleView.setText(subTitle);
        // A null or empty subtitle hides the line instead of leaving a blank gap.
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }

    protected void setCheckBox(String text, int style) {
        checkBox.setText(text);
        // Style 0 keeps the checkbox's current appearance.
        if (style != 0) {
            TextViewCompat.setTextAppearance(checkBox, style);
        }
    }

    protected void setTipText(String text, int colorRes) {
        tipView.setText(text);
        // colorRes is a color resource resolved through getContext, so the fragment must be
        // attached.
        tipView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * The tip as HTML, coloured by its own font tags.
     */
    protected void showTooManyTimesTips(String html) {
        tipView.setText(Html.fromHtml(html));
    }

    protected void setConfirmButton(String text, int style) {
        confirmButton.setText(text);
        // Unlike setCheckBox, the style is applied without a zero check, so it must be a valid
        // style id.
        TextViewCompat.setTextAppearance(confirmButton, style);
    }

    protected void setCancelButton(String text, int style) {
        cancelButton.setText(text);
        TextViewCompat.setTextAppearance(cancelButton, style);
    }

    protected void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    protected void setOnConfirmClickListener(View.OnClickListener listener) {
        confirmClickListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
