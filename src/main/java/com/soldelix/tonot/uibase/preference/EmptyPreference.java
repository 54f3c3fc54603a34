/*
 * Non-selectable spacer row. Both constructors call init to turn off selection, and each bind
 * forces the row view to a 50 dp height with the divider background.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldelix.tonot.resources.R;
import com.soldelix.tonot.common.app.AppUtil;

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
        // Turns off selection, so tapping the spacer row triggers no preference click handling.
        setSelectable(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The row's title and summary are empty, so only the spacer below is shown.
        super.onBindViewHolder(holder);
        // The height is changed on the view's current layout params object. AppUtil.dpToPx
        // converts 50 dp to pixels for the screen density.
        holder.itemView.getLayoutParams().height = AppUtil.dpToPx(50);
        holder.itemView.setBackgroundResource(R.drawable.bg_divider);
    }
}
