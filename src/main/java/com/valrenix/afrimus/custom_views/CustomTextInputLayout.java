/*
 * Sets the font once, after the superclass reads its XML attributes. It is skipped in the layout
 * editor's preview, the same way setRoboto is skipped in CustomText.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import com.valrenix.afrimus.Utilities.RobotoTypeFace;

/**
 * A TextInputLayout whose hint and error are in Roboto.
 */
public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) setTypeface(RobotoTypeFace.getRoboto_Regular());
    }
}
