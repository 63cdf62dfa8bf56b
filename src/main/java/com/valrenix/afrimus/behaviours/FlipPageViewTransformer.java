/*
 * Turns ViewPager paging into a card flip around the vertical axis. Each page is shifted back over
 * the visible area, shown only while it is within half a page of the centre, shrunk as it moves
 * away, and rotated on the Y axis.
 */
package com.valrenix.afrimus.behaviours;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FlipPageViewTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // The scale factor is 1 for the centred page and falls to 0 one page away, so position
        // 0.25 gives 0.75.
        final float scaleFactor = 1f - Math.abs(position);
        // A large camera distance flattens the perspective, so the rotated page is not stretched
        // toward the viewer.
        view.setCameraDistance(12000);

        setVisibility(view, position);
        setTranslation(view);
        setSize(view, position, scaleFactor);
        setRotation(view, position, scaleFactor);
    }

    private void setVisibility(View view, float position) {
        double SCALED_POSITION = 0.5;
        // A page is visible only while position is strictly between -0.5 and 0.5, so of two
        // neighbouring pages just one is drawn at a time.
        boolean shouldBeVisible = position < SCALED_POSITION && position > -SCALED_POSITION;
        view.setVisibility(shouldBeVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setTranslation(View view) {
        ViewPager viewPager = (ViewPager) view.getParent();
        // Cancels the pager's scroll offset, so every page is drawn in place over the viewport
        // instead of sliding. It requires the page's parent to be the ViewPager.
        view.setTranslationX(viewPager.getScrollX() - view.getLeft());
    }

    private void setSize(View view, float position, float diff) {
        // Positions of exactly 0 or 1 keep full size, while every other position is scaled by the
        // shrink factor.
        boolean shouldScale = !(position == 0 || position == 1);
        float scaledWidth = shouldScale ? diff : 1;

        view.setScaleX(scaledWidth);
        view.setScaleY(position == 0 || position == 1 ? 1 : diff);
    }

    private void setRotation(View view, float position, float diff) {
        float direction = position > 0 ? -1 : 1;
        // At position 0.25 the factor is 0.75, which gives -1 × 180 × 1.75 = -315 degrees. At
        // position 0 the result is 360 degrees, which looks the same as no rotation.
        view.setRotationY(direction * 180 * (diff + 1));
    }
}
