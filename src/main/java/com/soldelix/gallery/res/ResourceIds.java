/*
 * Re-exports selected ids from the app's R class, grouped by resource kind, so code in this
 * package can refer to them through ResourceIds instead of R. Each constant holds the same value
 * as its R field.
 */
package com.soldelix.gallery.res;

import com.soldelix.tonot.R;

public final class ResourceIds {
    public static final class LayoutResources {
        /**
         * Layout id for inflating the select-confirm fragment.
         */
        public static final int fragment_select_confirm = R.layout.fragment_select_confirm;
    }

    public static final class IdResources {
        /**
         * View ids inside that layout.
         */
        public static final int tv_tips = R.id.tv_tips;
        public static final int iv_delete = R.id.iv_delete;
        public static final int cbx_all_select = R.id.cbx_all_select;
        public static final int fl_cbx_mask = R.id.fl_cbx_mask;
    }

    public static final class StringResources {
        /**
         * String id for the select-confirm text.
         */
        public static final int str_media_select_confirm = R.string.str_media_select_confirm;
    }
}
