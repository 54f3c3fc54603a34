/*
 * Preference row using the tip layout, with a next arrow whose visibility follows hideNext on each
 * bind. Subclasses extend the bind to add their own views.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.soldelix.tonot.resources.R;

public class TextPreference extends Preference {

    /**
     * Package-private, so classes in this package can set it before binding. Hiding uses
     * INVISIBLE, so the arrow keeps its space.
     */
    boolean hideNext = false;
    private ImageView nextIcon;
    private ProgressBar loadingBar;
    private ImageView tipsIcon;

    public TextPreference(Context context) {
        this(context, null);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.layout_tip_preference);
    }

    /**
     * Subclasses that override this must call super, because it looks up the icon and loading
     * views and makes the row visible.
     */
    @CallSuper
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tipsIcon = (ImageView) holder.findViewById(R.id.iv_tips);
        nextIcon = (ImageView) holder.findViewById(R.id.iv_next);
        loadingBar = (ProgressBar) holder.findViewById(R.id.pb_loading);

        if (hideNext) {
            nextIcon.setVisibility(View.INVISIBLE);
        } else {
            nextIcon.setVisibility(View.VISIBLE);
        }
        holder.itemView.setVisibility(View.VISIBLE);
    }

}
