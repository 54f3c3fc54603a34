/*
 * Base for the share screen. initViews binds the tips, progress and description views and wires
 * the back, channel and share buttons to the abstract hooks. The chosen channel's string id is
 * kept in selectedItemId and handed back with the typed description when share is pressed. The
 * progress methods, showTips and handleLoginResult use the views bound in initViews, so they work
 * only after it has run.
 */
package com.soldelix.tonot.share;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

/**
 * Share page: a row of share channels, each identified by its label's string id. Choosing one
 * calls onShareItemSelected; a channel that needs a login calls handleLoginResult once signed in,
 * which shows the description box, and its share button calls onShareRequested. Subclasses report
 * the upload through the progress bar and the tips line.
 */
public abstract class ShareSelectBaseFragment extends FullScreenFragment {

    private TextView tipsView;
    private ProgressBar progressBar;
    private View descPanel;
    private EditText descInput;

    /**
     * Stays 0 until a channel is chosen, so a share press before any choice passes itemId 0 to
     * onShareRequested.
     */
    private int selectedItemId;
    private int progress;

    protected abstract void onShareItemSelected(int itemId);

    protected abstract void onShareRequested(int itemId, String desc);

    protected abstract void handleBack();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_select;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        tipsView = root.findViewById(R.id.tv_share_tips);
        progressBar = root.findViewById(R.id.pb_share_progress);
        descPanel = root.findViewById(R.id.ll_share_desc);
        descInput = root.findViewById(R.id.et_share_desc);
        Button shareButton = root.findViewById(R.id.btn_share);

        root.findViewById(R.id.iv_back).setOnClickListener(v -> handleBack());
        root.findViewById(R.id.tv_share_qzone).setOnClickListener(v -> selectItem(R.string.str_share_qzone));
        root.findViewById(R.id.tv_share_weishi).setOnClickListener(v -> selectItem(R.string.str_share_weishi));
        root.findViewById(R.id.tv_share_more).setOnClickListener(v -> selectItem(R.string.str_share_more));
        // The description is read when the button is pressed, so it holds whatever the user typed
        // up to then.
        shareButton.setOnClickListener(v -> onShareRequested(selectedItemId, descInput.getText().toString()));
    }

    private void selectItem(int itemId) {
        // Recorded before the callback, so the later share press reports this same channel.
        selectedItemId = itemId;
        onShareItemSelected(itemId);
    }

    /**
     * The selected channel is signed in: the user writes the description and shares.
     */
    protected void handleLoginResult() {
        descPanel.setVisibility(View.VISIBLE);
    }

    protected int getProgress() {
        return progress;
    }

    protected void setProgress(int progress) {
        this.progress = progress;
        // Any progress value makes the bar visible. resetProgress zeroes it but leaves it shown.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    protected void resetProgress() {
        progress = 0;
        progressBar.setProgress(0);
    }

    protected void showTips(String tips, boolean isError) {
        tipsView.setVisibility(View.VISIBLE);
        // Errors use color_warning and normal tips use app_text. getContext must be non-null, so
        // the fragment must be attached.
        tipsView.setTextColor(ContextCompat.getColor(getContext(), isError ? R.color.color_warning : R.color.app_text));
        tipsView.setText(tips);
    }
}
