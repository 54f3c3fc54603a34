/*
 * Copies gallery resource ids from the app's R class into nested classes named id, layout, color
 * and drawable, like R's own. Code can then write ResourceIds.id.media_thumb where it would write
 * R.id.media_thumb, and the value is the same.
 */
package com.soldelix.resources.gallery;

import com.soldelix.tonot.R;

public final class ResourceIds {
    /**
     * View ids used by the media thumbnail item.
     */
    public static final class id {
        public static final int media_placeholder = R.id.media_placeholder;
        public static final int media_thumb = R.id.media_thumb;
        public static final int iv_new_media_label = R.id.iv_new_media_label;
        public static final int tv_video_duration = R.id.tv_video_duration;
        public static final int media_cbx = R.id.media_cbx;
        public static final int media_mask = R.id.media_mask;
        public static final int circularProgress = R.id.circularProgress;
    }

    public static final class layout {
        /**
         * Layout id of one media folder preview item.
         */
        public static final int media_folder_preview_item = R.layout.media_folder_preview_item;
    }

    public static final class color {
        /**
         * Color id used for the progress bar.
         */
        public static final int app_progress_bar_color = R.color.app_progress_bar_color;
    }

    public static final class drawable {
        /**
         * Drawable ids for the thumbnail masks.
         */
        public static final int pic_thumb_mask_selected = R.drawable.pic_thumb_mask_selected;
        public static final int pic_thumb_mask_unload_video = R.drawable.pic_thumb_mask_unload_video;
        public static final int pic_thumb_mask_unload_pic = R.drawable.pic_thumb_mask_unload_pic;
    }
}
