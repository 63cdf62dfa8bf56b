/*
 * Has only the XML constructor, and applies Roboto through CustomText.setRoboto after the
 * superclass setup.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in Roboto.
 */
public class CustomEdit extends EditText {

    public CustomEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomText.setRoboto(this);
    }
}
