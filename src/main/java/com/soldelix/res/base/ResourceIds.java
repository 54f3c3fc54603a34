/*
 * Gathers string and style ids from the app's R class under one class, grouped by kind, so shared
 * code reaches them through ResourceIds rather than R directly. Each constant simply copies the
 * value of the R field with the same name.
 */
package com.soldelix.res.base;

import com.soldelix.tonot.R;

public final class ResourceIds {
    public static final class StringResources {
        /**
         * Each entry copies the R.string field of the same name, so renaming a string resource
         * also means changing the matching line here.
         */
        public static final int str_share_qzone = R.string.str_share_qzone;
        public static final int str_share_weishi = R.string.str_share_weishi;
        public static final int str_share_more = R.string.str_share_more;
        public static final int str_mobile_data_using_confirm = R.string.str_mobile_data_using_confirm;
        public static final int str_continue = R.string.str_continue;
        public static final int str_cancel = R.string.str_cancel;
        public static final int str_qq_uninstalled_tips = R.string.str_qq_uninstalled_tips;
        public static final int image_share = R.string.image_share;
        public static final int video_share = R.string.video_share;
        public static final int str_upload_prepare_tips = R.string.str_upload_prepare_tips;
        public static final int str_pic_upload_warn = R.string.str_pic_upload_warn;
        public static final int str_upload_complete_tips = R.string.str_upload_complete_tips;
        public static final int str_share_succeed_tips = R.string.str_share_succeed_tips;
        public static final int str_video_upload_warn = R.string.str_video_upload_warn;
        public static final int str_share_failed_tips = R.string.str_share_failed_tips;
    }

    /**
     * The dialog button styles.
     */
    public static final class DrawableResources {
        /**
         * Both values come from R.style, so they are style ids and fit calls that take a style
         * resource.
         */
        public static final int first_choice_no_shadow = R.style.first_choice_no_shadow;
        public static final int another_choice_no_shadow = R.style.another_choice_no_shadow;
    }
}
