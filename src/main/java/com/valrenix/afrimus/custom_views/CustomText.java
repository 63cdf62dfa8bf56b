/*
 * Sets the regular Roboto face on text views. The other custom text widgets share this through the
 * package-private setRoboto. Each constructor applies it right after the superclass has read the
 * XML style, so the style already set there is carried over.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valrenix.afrimus.Utilities.RobotoTypeFace;

/**
 * A TextView in Roboto.
 */
public class CustomText extends TextView {

    public CustomText(Context context) {
        super(context);
        setRoboto(this);
    }

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRoboto(this);
    }

    public CustomText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRoboto(this);
    }

    /**
     * Sets Roboto Regular, keeping the view's text style (bold, italic). Skipped in edit mode.
     */
    static void setRoboto(TextView view) {
        if (view.isInEditMode()) return;
        Typeface current = view.getTypeface();
        // A view with no typeface yet counts as NORMAL. Passing the current style keeps bold or
        // italic from XML, and setTypeface fakes that style when the regular face lacks it.
        view.setTypeface(RobotoTypeFace.getRoboto_Regular(), current == null ? Typeface.NORMAL : current.getStyle());
    }
}
