/*
 * The view stays in the framework's fit-centre mode until the first zoom. It then copies the drawn
 * matrix, switches to matrix mode and tracks the total zoom in scale, relative to fit-centre.
 * Pinch and double tap go through zoom, which clamps scale and scales about the touch point. Drags
 * translate the same matrix only while zoomed in. After each change applyMatrix shifts the image
 * to keep it centred or covering the view, and a new image resets to fit-centre.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView shown fit-centre, zoomed by pinch or double tap and panned by dragging when zoomed.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound of scale relative to the fit-centre size. The lower bound of 1 is fixed in zoom.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    /**
     * A value of 1 means fit-centre size. Values above 1 enable panning and make a double tap
     * reset.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles. When zoomed in it returns to fit-centre; otherwise it
                // doubles the zoom about the tapped point.
                if (scale > 1f) resetZoom();
                else zoom(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // dx and dy are the previous position minus the current one, so negating them
                    // moves the image with the finger.
                    zoomMatrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the gesture, so both detectors receive the move and up events that
        // follow the down.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any zoom is discarded because the old matrix was built for the previous image's size.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    private void resetZoom() {
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Start from the fit-centre matrix the view is drawn with.
            zoomMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // Clamped first, so the matrix gets only the ratio of the new scale to the old. At scale
        // 3, a factor of 2 gives next 4 and a post-scale of 4/3, not 2.
        float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoomMatrix.postScale(next / scale, next / scale, focusX, focusY);
        scale = next;
        applyMatrix();
    }

    /**
     * Keeps the image centred along a side smaller than the view, and the view covered along a
     * larger one.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF r = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // r becomes the image's rectangle in view coordinates under the current matrix.
            zoomMatrix.mapRect(r);
            zoomMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(zoomMatrix);
    }

    private static float offset(float start, float end, float size) {
        // Take an 800-wide view. An image spanning 100 to 700 fits, so it moves by (800 - 600) / 2
        // - 100 = 0. One spanning -50 to 1150 covers the view, so it gets 0. One spanning 100 to
        // 1300 leaves a gap at the start, so it gets -100.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
