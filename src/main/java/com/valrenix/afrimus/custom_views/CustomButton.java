/*
 * Inflated from XML only, since it has just the attribute-set constructor. The font is applied
 * once the superclass has set up the view.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in Roboto.
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomText.setRoboto(this);
    }
}
