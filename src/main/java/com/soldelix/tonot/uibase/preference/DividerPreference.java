/*
 * Preference row whose three-argument constructor swaps the default row layout for a divider
 * layout; the two-argument constructor passes a zero style attribute through to it.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.soldelix.tonot.resources.R;

public class DividerPreference extends Preference {

    public DividerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DividerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.layout_divider_preference);
    }
}
