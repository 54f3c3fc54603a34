package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldelix.tonot.resources.R;
import com.soldelix.tonot.common.app.AppUtil;

/**
 * Fixed-height spacer row with a divider background that cannot be selected.
 */
public class EmptyPreference extends Preference {
    public EmptyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("unused")
    public EmptyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init(){
        // Taps on the spacer must not be handled as preference clicks.
        setSelectable(false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by super is discarded; only the spacer below is shown.
        super.onCreateView(parent);
        LinearLayout ll = new LinearLayout(getContext());
        // The row is always full width and 50dp tall, whatever the parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(50));
        ll.setBackgroundResource(R.drawable.bg_divider);
        ll.setLayoutParams(layoutParams);
        return ll;
    }
}
