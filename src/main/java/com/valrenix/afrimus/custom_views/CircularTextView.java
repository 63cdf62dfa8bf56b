/*
 * Draws a text view as a filled circle with a ring. The outer circle uses the stroke colour at
 * full radius, the inner circle uses the solid colour inset by the stroke width, and the text is
 * drawn on top. Both colours stay 0, which is fully transparent, until their setters run.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CircularTextView extends CustomText {

    int strokeColor;
    int solidColor;
    private float strokeWidth;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint mInnerPaint;
        Paint mOuterPaint;

        mInnerPaint = new Paint();
        mInnerPaint.setColor(solidColor);
        mInnerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mOuterPaint = new Paint();
        mOuterPaint.setColor(strokeColor);
        mOuterPaint.setFlags(Paint.ANTI_ALIAS_FLAG);


        int h = this.getHeight();
        int w = this.getWidth();

        // The larger side sets the circle; for example, 40 by 60 px gives a diameter of 60 and a
        // radius of 30.
        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;

        // Resizes the view to a square of that diameter from within draw, once: each resize lays
        // the view out and draws it again.
        if (h != w) {
            this.setHeight(diameter);
            this.setWidth(diameter);
        }

        canvas.drawCircle(radius, radius, radius, mOuterPaint);
        canvas.drawCircle(radius, radius, radius - strokeWidth, mInnerPaint);

        super.draw(canvas);
    }

    public void setStrokeWidth(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels; for example, 2 dp at density 2.0 gives 4 px. It takes effect on
        // the next draw.
        strokeWidth = dp * scale;
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }
}
