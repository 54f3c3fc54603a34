/*
 * Text row that adds a tip icon, which can be shown or hidden before or after binding.
 * setTipVisible stores the flag, and each bind runs TextPreference's bind first, then finds the
 * icon and applies the flag.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.soldelix.tonot.resources.R;

public class TipPreference extends TextPreference {

    private boolean tipVisible = false;
    private ImageView tipIcon;

    public TipPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TipPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tipIcon = (ImageView) holder.findViewById(R.id.iv_tip);
        setTipVisible(tipVisible);
    }

    /**
     * Hiding uses INVISIBLE, so the icon keeps its space; calls made while unbound only update the
     * flag.
     */
    public void setTipVisible(boolean visible) {
        if (visible) {
            tipVisible = true;
            if (tipIcon != null) {
                tipIcon.setVisibility(View.VISIBLE);
            }
        } else {
            tipVisible = false;
            if (tipIcon != null) {
                tipIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
}
