/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a scroller with a fixed time per inch,
 * so programmatic smooth scrolls move at a set pace on any screen density.
 */
package com.valrenix.afrimus.Utilities;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager{

    private Context mContext;

    /**
     * The time per inch is divided by densityDpi to give milliseconds per pixel; at 480 dpi that
     * is 20/480, about 0.042 ms per pixel, so 1000 pixels take about 42 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 20f;

    public SmoothScrollLinearLayoutManager(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(mContext) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction comes from the outer manager, which works out the vector toward the
                // target from its orientation and layout direction.
                return SmoothScrollLinearLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return (MILLISECONDS_PER_INCH / displayMetrics.densityDpi);
            }
        };

        // The target must be set before startSmoothScroll, since the scroller needs it to find and
        // stop at that position.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

}
