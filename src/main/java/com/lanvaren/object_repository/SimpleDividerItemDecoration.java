/*
 * Paints, after the children are drawn, a filled #E0E0E0 rectangle one dp tall just below each
 * attached child of a RecyclerView except the bottom attached one. The rectangle spans the list's
 * width inside its left and right padding.
 */
package com.lanvaren.object_repository;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin grey line under every row of a RecyclerView except the last one.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    private final int height;

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(Color.parseColor("#E0E0E0"));
        // One dp, and never less than one pixel.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stopping at childCount - 1 skips the bottom attached child, and with zero or one child
        // nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin, so a child ending at 100 with a 4px
            // margin gets a line from 104 to 104 + height.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
