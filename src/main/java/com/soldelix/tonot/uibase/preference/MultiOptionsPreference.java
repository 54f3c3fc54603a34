/*
 * Preference row that shows a title beside a horizontal list of text options and highlights one of
 * them as selected. The caller calls setOptions once. Each bind captures the row's views and
 * registers a one-shot global layout listener. Once the row has a width, refreshOptions measures
 * the options, chooses a side-by-side or full-width layout, rebuilds the option TextViews and
 * reapplies the highlight. Taps are reported through OptionListener with the option's value, and
 * the caller moves the highlight with selectOption or selectClosestValue.
 */
package com.soldelix.tonot.uibase.preference;

import android.content.Context;
import android.content.res.Resources;
import android.support.constraint.ConstraintLayout;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldelix.tonot.resources.R;
import com.soldelix.tonot.common.screen.CollectionUtil;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.common.app.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiOptionsPreference extends Preference implements View.OnClickListener {

    /**
     * Pairs the integer that is reported to the listener and returned by getValue with the label
     * text shown for it.
     */
    public static class Option {
        private int value;
        private String label;

        public Option(int value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Both callbacks have empty defaults, so a listener overrides only what it needs.
     * onOptionSelected receives the tapped option's value, and onTipClicked fires when the tip
     * icon is tapped.
     */
    public interface OptionListener {
        default void onOptionSelected(int value) {
        }

        default void onTipClicked() {
        }
    }

    private View itemView;
    private LinearLayout titleContainer;
    private TextView titleView;
    private ImageView tipIcon;
    private LinearLayout optionList;
    private ProgressBar loadingBar;
    /**
     * Null until setOptions runs; setOptions checks for null to reject a second call.
     */
    private List<Option> options = null;
    /**
     * Views built by the last refreshOptions, in the same order as options. Becomes null when
     * refreshOptions runs before the row is bound.
     */
    private List<TextView> optionViews = new ArrayList<>();
    /**
     * Remembers a hideTip call made before binding, so every later bind hides the icon again.
     */
    private boolean tipHidden = false;
    private OptionListener optionListener;

    /**
     * Removes itself before refreshing, so the option views are rebuilt once per bind rather than
     * on every layout pass. It relies on itemView having been set by onBindViewHolder.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            refreshOptions();
        }
    };

    private View.OnClickListener tipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (optionListener != null) {
                optionListener.onTipClicked();
            }
        }
    };

    /**
     * An index into options, not a value; it starts at the first option.
     */
    private int selectedIndex = 0;

    public MultiOptionsPreference(Context context) {
        this(context, null);
    }

    public MultiOptionsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiOptionsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.layout_multi_choose_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        itemView = holder.itemView;
        // Registered on every bind; the listener removes itself after its first call.
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        holder.itemView.setVisibility(View.VISIBLE);

        titleContainer = (LinearLayout) holder.findViewById(R.id.ll_title_container);
        titleView = (TextView) holder.findViewById(android.R.id.title);
        tipIcon = (ImageView) holder.findViewById(R.id.iv_tip);
        optionList = (LinearLayout) holder.findViewById(R.id.ll_option_list);
        loadingBar = (ProgressBar) holder.findViewById(R.id.pb_loading);

        tipIcon.setOnClickListener(tipClickListener);
        // Shows the option list and hides the progress bar on each bind. setLoading dereferences
        // both views, so it works only after a bind.
        setLoading(false);
        if (tipHidden) {
            hideTip();
        }
    }

    public void hideTip() {
        tipHidden = true;
        if (tipIcon != null) {
            tipIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Allowed once; a second call throws. Before binding, refreshOptions finds no views and builds
     * nothing, and the next bind's layout callback builds them.
     */
    public void setOptions(List<Option> options) {
        if (this.options != null) {
            throw new RuntimeException("Already setup options");
        }
        this.options = options;
        refreshOptions();
    }

    /**
     * Requires setOptions first. The comparison uses <=, so on a tie the later option wins. With
     * values 10, 20, 30 and input 25, the differences are 15, 5 and 5, so index 2 (value 30) is
     * selected. With an empty list it asks for index 0, which selectOption ignores.
     */
    public void selectClosestValue(int value) {
        int minDiff = Integer.MAX_VALUE;
        int minDiffIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (Math.abs(options.get(i).value - value) <= minDiff) {
                minDiff = Math.abs(options.get(i).value - value);
                minDiffIndex = i;
            }
        }
        selectOption(minDiffIndex);
    }

    /**
     * If no views exist, or the index is at or past the number of built views, the call returns
     * without storing the index, so a selection made before the views exist is not kept. Otherwise
     * every option gets the hint color and the chosen one gets the selection color.
     */
    public void selectOption(int index) {
        if (optionViews == null || optionViews.size() <= index) {
            return;
        }
        Resources resources = getContext().getResources();
        for (TextView optionView : optionViews) {
            optionView.setTextColor(resources.getColor(R.color.app_text_hint));
        }
        selectedIndex = index;
        int color = resources.getColor(R.color.app_setting_select_option);
        optionViews.get(selectedIndex).setTextColor(color);
    }

    public void setLoading(boolean isLoading) {
        loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        optionList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Returns -1 when selectedIndex is past the end of options; requires setOptions to have been
     * called.
     */
    public int getValue() {
        if (selectedIndex < options.size()) {
            return options.get(selectedIndex).value;
        }
        return -1;
    }

    /**
     * In the full-width layout, equal-weight options fill the row; otherwise each option wraps its
     * text. The selection is reapplied because the views are new.
     */
    private void refreshOptions() {
        boolean fullWidth = layoutForWidth();
        optionViews = createOptionViews(options, optionList, !fullWidth, this);
        selectOption(selectedIndex);
    }


    /**
     * Returns null and touches nothing when either options or the container is missing. Otherwise
     * it clears the container and adds one TextView per option, tagged with its index. Between
     * neighbours it adds a 1 x 10 dp divider with 10 dp side margins, so three options give five
     * children. The returned list holds only the TextViews.
     */
    private static List<TextView> createOptionViews(List<Option> options, LinearLayout optionList, boolean isWrap, View.OnClickListener listener) {
        if (options == null || optionList == null) {
            return null;
        }
        List<TextView> views = new ArrayList<>();
        optionList.removeAllViews();
        Context context = optionList.getContext();
        for (int i = 0; i < options.size(); i++) {
            TextView option = new TextView(context);
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(isWrap ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.MATCH_PARENT);
            if (!isWrap) {
                textParams.weight = 1;
            }
            option.setTextColor(context.getResources().getColor(R.color.app_text_hint));
            option.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            option.setText(options.get(i).label);
            option.setTag(i);
            option.setOnClickListener(listener);
            option.setGravity(Gravity.CENTER);
            optionList.addView(option, textParams);
            views.add(option);

            if (i == options.size() - 1) {
                continue;
            }

            View divider = new View(context);
            LinearLayout.LayoutParams paramsDivider =
                    new LinearLayout.LayoutParams(MiscUtils.dpToPx(context, 1), MiscUtils.dpToPx(context, 10));
            paramsDivider.leftMargin = MiscUtils.dpToPx(context, 10);
            paramsDivider.rightMargin = MiscUtils.dpToPx(context, 10);
            paramsDivider.gravity = Gravity.CENTER_VERTICAL;
            divider.setBackgroundResource(R.color.option_list_divider);
            optionList.addView(divider, paramsDivider);
        }
        return views;
    }

    // Measures the options in one row; if they don't fit beside the title they are moved below it at full width.
    private boolean layoutForWidth() {
        // Returns false and changes nothing when the row is unbound, when it has not yet been laid
        // out with a nonzero width, or when there are no options.
        if (itemView == null) {
            return false;
        }
        boolean fullWidth = false;
        if (itemView.getWidth() > 0 && !CollectionUtil.isEmpty(options)) {
            // A detached container holding wrap-width options with no click listener, used only to
            // measure how wide the options are in one row.
            LinearLayout measureContainer = new LinearLayout(itemView.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            measureContainer.setLayoutParams(params);
            measureContainer.setOrientation(LinearLayout.HORIZONTAL);

            createOptionViews(options, measureContainer, true, null);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(itemView.getWidth(), View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
            measureContainer.measure(widthSpec, heightSpec);
            View optionContainer = itemView.findViewById(R.id.rl_option_container);
            RelativeLayout.LayoutParams optionListLp = (RelativeLayout.LayoutParams) optionList.getLayoutParams();
            ConstraintLayout.LayoutParams titleLp = (ConstraintLayout.LayoutParams) titleContainer.getLayoutParams();
            ConstraintLayout.LayoutParams optionContainerLayoutParams;
            // Compares the space left beside the title with the measured option width. Example: a
            // 360 px row with a 200 px title leaves 160 px; options measuring 180 px give 160 <=
            // 180, so the full-width branch is taken. An exact fit also goes full width.
            if (itemView.getWidth() - titleContainer.getWidth() <= measureContainer.getMeasuredWidth()) {
                // Full width: the options span the row at 25 dp height, anchored to the bottom.
                // The title is pinned to the top with a 6 dp margin and released from the bottom.
                optionContainerLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(25));
                optionContainerLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                optionContainerLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                optionListLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                titleLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                titleLp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                titleLp.topMargin = AppUtil.dpToPx(6);
                optionContainerLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                fullWidth = true;
            } else {
                // Side by side: the options wrap their width at the right edge and are vertically
                // centred on the title container, which is itself centred in the row.
                optionContainerLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.dpToPx(25));
                optionContainerLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                optionContainerLayoutParams.topToTop = R.id.ll_title_container;
                optionContainerLayoutParams.bottomToBottom = R.id.ll_title_container;
                optionListLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                titleLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                titleLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            }
            // The new and changed params are assigned back so the views pick them up.
            titleContainer.setLayoutParams(titleLp);
            optionList.setLayoutParams(optionListLp);
            optionContainer.setLayoutParams(optionContainerLayoutParams);
        }
        return fullWidth;
    }

    @Override
    public void onClick(View v) {
        // The tag is the index set in createOptionViews. Tapping the highlighted option does
        // nothing. Any other tap only notifies the listener; the highlight moves only when
        // selectOption or selectClosestValue is called.
        int index = (Integer) v.getTag();
        if (index == selectedIndex) {
            return;
        }
        if (optionListener != null) {
            optionListener.onOptionSelected(options.get(index).value);
        }
    }
}
