/*
 * Preference row with a toggle button and a loading bar. The checked state is cached in a field,
 * so setChecked works before binding, and each bind pushes the cached state into the button.
 * Button changes go through onCheckedChanged, which updates the cache and forwards the change to
 * the caller's listener unless setChecked is the one making it.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.soldelix.tonot.resources.R;

public class SwitchPreference extends Preference {

    private ProgressBar loadingBar;
    private ToggleButton switchButton;
    private boolean checked = false;
    /**
     * True only while setChecked runs, so changes made in code don't reach checkedListener.
     */
    private boolean suppressCallback = false;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.layout_switch_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        switchButton = (ToggleButton) holder.findViewById(R.id.switch_btn);
        // The cached state is pushed to the new view, since setChecked may have run while unbound.
        // A recycled view still holds another row's listener, which must not hear this change.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(checked);
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(buttonView, isChecked));
        loadingBar = (ProgressBar) holder.findViewById(R.id.pb_loading);
        holder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * When bound, this also ends any loading state by showing the button and hiding the bar.
     */
    public void setChecked(boolean checked) {
        suppressCallback = true;
        if (switchButton != null) {
            switchButton.setChecked(checked);
            switchButton.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
        this.checked = checked;
        suppressCallback = false;
    }

    /**
     * Before binding, this does nothing and is not remembered.
     */
    public void showLoading() {
        if (loadingBar != null) {
            switchButton.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When bound, this uses the live button state and refreshes the cache from it.
     */
    public boolean isChecked() {
        if (switchButton != null) {
            checked = switchButton.isChecked();
        }
        return checked;
    }

    /**
     * The caller's listener is stored and later called from onCheckedChanged; the button's own
     * listener is re-pointed at onCheckedChanged.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (switchButton != null) {
            switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(buttonView, isChecked));
        }
        this.checkedListener = listener;
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checked = isChecked;
        if (!suppressCallback && checkedListener != null) {
            checkedListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
