/*
 * Builds the confirm dialog from its argument bundle. showText fills each text view and button,
 * hides it when its argument is null, and applies a text appearance only for a nonzero style id.
 * The checkbox starts from its own argument and is read again when the positive button is pressed.
 * Both buttons set a result and finish.
 */
package com.soldelix.tonot.uibase.confirm;

import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.AppFragment;

/**
 * Dialog screen for a ConfirmRequest. The positive button answers RESULT_OK with
 * "checkbox_is_checked" in the result bundle; the negative button answers the request's canceled
 * result code (RESULT_CANCELED unless set). Parts the request leaves unset are hidden.
 */
public class ConfirmFragment extends AppFragment {

    private CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_confirm_fragment, container, false);
        Bundle args = getArguments();

        TextView titleView = view.findViewById(R.id.tv_title);
        // Keys must match exactly: the title and the two button style keys use the prefix
        // prompfragment, the rest promptfragment.
        showText(titleView, args.getString("prompfragment:title"), 0);
        TextView contentView = view.findViewById(R.id.tv_content);
        showText(contentView, args.getCharSequence("promptfragment:content"), 0);

        checkBox = view.findViewById(R.id.cb_confirm);
        // A missing style reads as 0, which keeps the layout's own appearance.
        showText(checkBox, args.getString("promptfragment:checkbox_text"), args.getInt("promptfragment:checkbox_style"));
        // A missing flag reads as false, leaving the box unchecked.
        checkBox.setChecked(args.getBoolean("promptfragment:checkbox_is_check"));

        Button positiveButton = view.findViewById(R.id.btn_positive);
        showText(positiveButton, args.getString("promptfragment:positive"), args.getInt("prompfragment:ok_button_style"));
        positiveButton.setOnClickListener(v -> onPositiveClicked());
        Button negativeButton = view.findViewById(R.id.btn_negative);
        showText(negativeButton, args.getString("promptfragment:negative"), args.getInt("prompfragment:cancel_button_style"));
        negativeButton.setOnClickListener(v -> onNegativeClicked());
        return view;
    }

    /**
     * A null negative text, for example, hides the negative button entirely and leaves only the
     * positive one.
     */
    private static void showText(TextView view, CharSequence text, int style) {
        if (text == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        if (style != 0) {
            TextViewCompat.setTextAppearance(view, style);
        }
    }

    private void onPositiveClicked() {
        Bundle result = new Bundle();
        // Read at click time, so the user's toggles are what gets reported.
        result.putBoolean("checkbox_is_checked", checkBox.isChecked());
        setResult(RESULT_OK, result);
        finish();
    }

    private void onNegativeClicked() {
        // The code is read at click time from the same arguments the view was built from.
        setResult(getArguments().getInt("code_result_canceled", RESULT_CANCELED));
        finish();
    }
}
