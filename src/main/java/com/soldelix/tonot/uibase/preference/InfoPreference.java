package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.preference.Preference;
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
    }

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        // The default row view is discarded in favour of the inflated info layout.
        super.onCreateView(parent);
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies layout params, but attachToRoot is false because the list adds the
        // row itself.
        View view = layoutInflater.inflate(R.layout.layout_info_preference, parent, false);

        return view;
    }
}
