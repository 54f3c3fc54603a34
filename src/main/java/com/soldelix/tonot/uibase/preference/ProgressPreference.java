/*
 * Preference row with its own progress layout and a tip icon that can be toggled. setTipVisible
 * may run before binding; the flag it stores is reapplied on every bind once the icon view has
 * been found.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.soldelix.tonot.resources.R;

/**
 * Preference showing a progress bar, next icon and optional tip icon.
 */
public class ProgressPreference extends Preference {

    /**
     * Cached so the choice survives binding and the rebinding of recycled views.
     */
    private boolean tipVisible = false;
    private ProgressBar progressBar;
    private ImageView nextIcon;
    private ImageView tipIcon;

    public ProgressPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.layout_progress_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        progressBar = (ProgressBar) holder.findViewById(R.id.pb_progressing);
        nextIcon = (ImageView) holder.findViewById(R.id.iv_next);
        tipIcon = (ImageView) holder.findViewById(R.id.iv_tip);
        setTipVisible(tipVisible);
        holder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding uses INVISIBLE, so the icon keeps its space and the row layout does not shift when it
     * toggles. Calls made while unbound only update the flag.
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
