/*
 * Paints a URL range in a fixed text colour on a background that switches between normal and
 * pressed. When tapped, it starts ViewLinkActivity with the URL under the extra key "URL". The
 * pressed flag is only stored here; other code must call setPressed on touch and redraw the text
 * for the change to show.
 */
package com.valrenix.afrimus.behaviours;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valrenix.afrimus.activities.ViewLinkActivity;

/** A link span that shows a pressed background and opens its URL in ViewLinkActivity. */
public class TouchableSpan extends ClickableSpan {
    private final Context context;
    private final String url;
    private final int textColor;
    private final int backgroundColor;
    private final int pressedBackgroundColor;
    private boolean pressed;

    public TouchableSpan(Context context, String url, int textColor, int backgroundColor, int pressedBackgroundColor) {
        this.context = context;
        this.url = url;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public void setPressed(boolean pressed) {
        // Only changes what the next updateDrawState paints; it does not invalidate any view.
        this.pressed = pressed;
    }

    @Override
    public void onClick(View widget) {
        // The activity is started from the context captured at construction, which for CommonFuncs
        // links is the one given to generateUrlSpannable.
        Intent intent = new Intent(context, ViewLinkActivity.class);
        intent.putExtra("URL", url);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The super call sets the paint's link colour and an underline. The next lines replace the
        // colour and background but keep the underline.
        super.updateDrawState(ds);
        ds.setColor(textColor);
        ds.bgColor = pressed ? pressedBackgroundColor : backgroundColor;
    }
}
