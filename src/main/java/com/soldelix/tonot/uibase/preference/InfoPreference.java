package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.resources.R;

/**
 * Row whose content comes entirely from the info layout; no title or summary binding is done here.
 */
public class InfoPreference extends Preference {
    public InfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // The default row view is replaced by the info layout, which the list inflates and adds
        // itself.
        setLayoutResource(R.layout.layout_info_preference);
    }
}
