/*
 * Shows a fixed outcome page chosen by the "state flag" argument: 0 for a removal that succeeded,
 * 1 for a failed bind, 3 for a failed search. Any other value leaves the layout as inflated. In
 * both failure cases the sub tip is an HTML string colored with the app color, and tapping it
 * opens a help page. The single button only finishes the screen and sets no result of its own.
 */
package com.soldelix.tonot.app.glassbind;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;

import java.util.Locale;

public class OperatingResultFragment extends FullScreenFragment {

    private ImageView statusImage;
    private TextView mainTipsView;
    private TextView subTipsView;

    private int stateFlag;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_operate_result;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        setFinishOnKeyBack(false);

        statusImage = view.findViewById(R.id.iv_status);
        mainTipsView = view.findViewById(R.id.tv_main_tips);
        subTipsView = view.findViewById(R.id.tv_sub_tips);

        view.findViewById(R.id.btn_operate).setOnClickListener(this::onOperateClick);
    }

    private void onOperateClick(View v) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();

        Bundle args = getArguments();
        // getArguments must not be null here; BindGlassFragment always passes 1. A missing key
        // reads as 0, which is the removal-succeeded page.
        stateFlag = args.getInt("state flag", 0);
        switch (stateFlag) {
            case 0:
                statusImage.setImageResource(R.drawable.remove_succeed);
                mainTipsView.setText(R.string.str_remove_succeed_title);
                subTipsView.setText(R.string.str_remove_succeed_tips);
                break;
            case 1:
                statusImage.setImageResource(R.drawable.bind_failed);
                mainTipsView.setText(R.string.str_bind_failed_title);
                setSubTipsHtml(getString(R.string.str_bind_failed_tips));
                subTipsView.setOnClickListener(this::onHelpClick);
                break;
            case 3:
                statusImage.setImageResource(R.drawable.bind_failed);
                mainTipsView.setText(R.string.str_search_failed);
                setSubTipsHtml(getString(R.string.str_no_device_found));
                subTipsView.setOnClickListener(this::onHelpClick);
                break;
            default:
                break;
        }
    }

    private void setSubTipsHtml(String origin) {
        // Masking keeps only the red, green and blue bytes of the app color, dropping alpha,
        // before the color is formatted into the template and parsed as HTML.
        String formattedTips = String.format(Locale.ENGLISH, origin,
                0xffffff & getContext().getResources().getColor(R.color.app_color));
        subTipsView.setText(Html.fromHtml(formattedTips));
    }

    private void onHelpClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.glass_connect_interrupt));
        // Opens the same connect-help page as the connect tips link on the bind screens.
        startFragmentForResult(R.id.request_code_binding_help, WebViewFragment.class, bundle);
    }
}
