/*
 * A three-page guide: each page shows an image with a main and a sub title, paged by a ViewPager
 * whose adapter reuses page views. initViews finds the views and wires the clicks, and initData
 * builds the dots and the pager from the views found there. Dot taps, the next button and swipes
 * all end at the pager, whose onPageSelected keeps currentPage, the selected dot and the button
 * row in step. On the last page the button reads complete and closes the screen, and the know-more
 * link to the help center appears.
 */
package com.soldelix.tonot.app.glassbind;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;

import java.util.LinkedList;

public class QuickStartFragment extends FullScreenFragment implements ViewPager.OnPageChangeListener {
    /**
     * The three arrays are parallel and indexed by page. pageImageIds.length alone sets the page
     * count for the dots, the bounds checks and the last-page test, so the two title arrays must
     * be at least as long.
     */
    private static final int[] pageImageIds = {
            R.drawable.quick_start_page_1,
            R.drawable.quick_start_page_2,
            R.drawable.quick_start_page_3
    };

    private static final int[] mainTitleIds = {
            R.string.str_quick_start_main_title_1,
            R.string.str_quick_start_main_title_2,
            R.string.str_quick_start_main_title_3
    };

    private static final int[] subTitleIds = {
            R.string.str_quick_start_sub_title_1,
            R.string.str_quick_start_sub_title_2,
            R.string.str_quick_start_sub_title_3
    };

    private ViewPager mViewPager;
    private TextView titleView;
    private TextView knowMoreView;
    private Button actionButton;
    private LinearLayout dotsLayout;
    /**
     * One dot per page, taken in order from the children of dotsLayout; each dot's tag holds its
     * page index.
     */
    private ImageView[] dotViews;

    /**
     * Index of the selected dot; selectDot keeps one dot selected by clearing this one whenever it
     * selects another.
     */
    private int currentPage;

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        titleView = rootView.findViewById(R.id.tv_title);
        knowMoreView = rootView.findViewById(R.id.tv_know_more);
        mViewPager = rootView.findViewById(R.id.viewpager);
        actionButton = rootView.findViewById(R.id.btn_quick_open);
        dotsLayout = rootView.findViewById(R.id.layout_dots);
        actionButton.setOnClickListener(this::onNextClicked);

        rootView.findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
        rootView.findViewById(R.id.tv_know_more).setOnClickListener(this::onKnowMoreClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();
        initDots();
        // initDots must run first: initViewPager calls onPageSelected(0), which reaches selectDot
        // and reads dotViews.
        initViewPager();
        titleView.setText(R.string.str_quick_start_title);
    }

    private void initViewPager() {
        GuidePagerAdapter adapter = new GuidePagerAdapter(pageImageIds, mainTitleIds, subTitleIds);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);
        // Called directly so the button text and know-more visibility match page 0 at start;
        // selectDot returns early here because initDots has already set currentPage to 0.
        onPageSelected(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quick_start;
    }

    /**
     * dotsLayout needs at least one ImageView child per page; a missing child gives null from
     * getChildAt and fails on setSelected, and a child of another type fails the cast.
     */
    private void initDots() {
        dotViews = new ImageView[pageImageIds.length];
        for (int i = 0; i < pageImageIds.length; i++) {
            dotViews[i] = (ImageView) dotsLayout.getChildAt(i);
            dotViews[i].setSelected(false);
            dotViews[i].setOnClickListener(dotClickListener);
            dotViews[i].setTag(i);
        }

        currentPage = 0;
        dotViews[currentPage].setSelected(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the selection from currentPage to page, e.g. currentPage 0 and page 1 selects dot 1,
     * clears dot 0 and stores 1. A call for the page already selected changes nothing, so the
     * second call for the same page from onNextClicked and then onPageSelected is harmless.
     */
    private void selectDot(int page) {
        if (page < 0 || page > pageImageIds.length || currentPage == page) {
            return;
        }
        dotViews[page].setSelected(true);
        dotViews[currentPage].setSelected(false);
        currentPage = page;
    }

    /**
     * Out-of-range pages are dropped; a change of item makes the pager report onPageSelected,
     * which then updates the dots and buttons.
     */
    private void goToPage(int page) {
        if (page < 0 || page >= pageImageIds.length) return;
        mViewPager.setCurrentItem(page);
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
        updateButtons(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Set at construction, so it exists before initDots hands it to each dot.
     */
    private View.OnClickListener dotClickListener = (view) -> onDotClicked(view);

    private void updateButtons(int page) {
        // Guards calls made before initViews has found these views.
        if (actionButton == null || knowMoreView == null) {
            return;
        }

        // With three pages only page 2 counts as last: the button reads complete and the know-more
        // link shows; every other page reads next step and hides it.
        if (page == pageImageIds.length - 1) {
            actionButton.setText(R.string.str_complete);
            knowMoreView.setVisibility(View.VISIBLE);
        } else {
            actionButton.setText(R.string.str_next_step);
            knowMoreView.setVisibility(View.GONE);
        }
    }

    private void onDotClicked(View view) {
        // The tag is the Integer page index stored in initDots.
        int page = (int) view.getTag();
        goToPage(page);
    }

    private void onNextClicked(View view) {
        // Reads the pager's own position, which stays right even when a swipe and a tap come close
        // together.
        int currentItem = mViewPager.getCurrentItem();
        if (currentItem == pageImageIds.length - 1) { // 最后一页
            // Disabled so further taps while the screen closes do nothing more.
            actionButton.setEnabled(false);
            finish();
        } else {
            currentItem++;
            // The dot moves at once; the pager's later onPageSelected for the same page then skips
            // the dot and only refreshes the buttons.
            selectDot(currentItem);
            goToPage(currentItem);
        }
    }

    private void onKnowMoreClicked(View view) {
        Bundle bundle = new Bundle();
        // The web page fragment reads its address from the "web_url" argument.
        bundle.putString("web_url", getString(R.string.url_help_center));
        AppFragment frag = new WebViewFragment();
        frag.setArguments(bundle);
        startFragment(frag);
    }

    /**
     * Pages are built on demand; views removed in destroyItem are kept on a stack and rebound for
     * later pages rather than inflated again.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        // 各页面索引位置对应的id
        private int[] imageIds;
        private int[] mainTitleIds;
        private int[] subTitleIds;

        /**
         * Used as a stack: push and pop both work at the head, so the most recently removed page
         * view is reused first.
         */
        private LinkedList<GuidePageHolder> recycledViews;

        private GuidePagerAdapter(int[] imageIds, int[] mainTextIds, int[] subTextIds) {
            this.imageIds = imageIds;
            this.mainTitleIds = mainTextIds;
            this.subTitleIds = subTextIds;

            recycledViews = new LinkedList<>();
        }

        @Override
        public int getCount() {
            // Null image ids give zero pages.
            return imageIds == null ? 0 : imageIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            GuidePageHolder holder = (GuidePageHolder) object;
            // instantiateItem returns the holder as the page key, so a view belongs to a key when
            // it is that holder's root view.
            return holder != null && view == holder.view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position > imageIds.length) return null;

            GuidePageHolder holder;
            View convertView;
            // A reused view is safe because bindPage overwrites the image and both texts, leaving
            // nothing from its earlier page.
            if (recycledViews.size() > 0) {
                holder = recycledViews.pop();
                convertView = holder.view;
            } else {
                convertView =
                        LayoutInflater.from(container.getContext()).inflate(R.layout.layout_quick_start_page_item, null);
                holder = new GuidePageHolder(convertView);
            }
            bindPage(position, holder);
            container.addView(convertView);
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof GuidePageHolder) {
                GuidePageHolder holder = (GuidePageHolder) object;
                container.removeView(holder.view);
                recycledViews.push(holder);
            }
        }

        private void bindPage(int position, GuidePageHolder holder) {
            ImageView guideImage = holder.getGuideImage();
            TextView mainTipTV = holder.getMainTipView();
            TextView subTipTV = holder.getSubTipView();

            guideImage.setImageResource(imageIds[position]);
            mainTipTV.setText(mainTitleIds[position]);
            subTipTV.setText(subTitleIds[position]);
        }

        /**
         * Finds each child view on first use and caches it, so a reused page skips repeated
         * findViewById lookups.
         */
        private class GuidePageHolder {
            public View view;
            private ImageView guideImage;
            private TextView mainTipView;
            private TextView subTipView;

            private GuidePageHolder(View view) {
                this.view = view;
            }

            private ImageView getGuideImage() {
                if (guideImage == null) {
                    guideImage = view.findViewById(R.id.iv_guide);
                }
                return guideImage;
            }

            private TextView getMainTipView() {
                if (mainTipView == null) {
                    mainTipView = view.findViewById(R.id.tv_main_tips);
                }
                return mainTipView;
            }

            private TextView getSubTipView() {
                if (subTipView == null) {
                    subTipView = view.findViewById(R.id.tv_sub_tips);
                }
                return subTipView;
            }
        }
    }
}
