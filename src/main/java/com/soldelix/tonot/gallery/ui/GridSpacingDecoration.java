/*
 * Adds spacing to grid items: each item gets a gap on its right, and every item outside the first
 * row gets a gap on top, so rows are separated without a gap above the first row.
 */
package com.soldelix.tonot.gallery.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    private int spanCount;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // Items with no adapter position keep outRect unchanged.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        outRect.right = spacing;
        // With spanCount 3, positions 0 to 2 form the first row, and position 3 onward gets the
        // top gap.
        if (pos >= spanCount) {
            outRect.top = spacing;
        }
    }
}
