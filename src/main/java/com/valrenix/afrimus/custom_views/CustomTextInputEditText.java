/*
 * Only inflatable from XML, it applies Roboto through CustomText.setRoboto once the superclass has
 * read its attributes, including the layout-editor skip.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

/**
 * A TextInputEditText in Roboto.
 */
public class CustomTextInputEditText extends TextInputEditText {

    public CustomTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomText.setRoboto(this);
    }
}
