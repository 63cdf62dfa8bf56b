/*
 * Lets callers log or show a short message by passing only text. Logs go to Logcat under a fixed
 * or given tag, toasts use the application context, and snackbars attach to a given view. The Log
 * and Snackbar wrappers pass text through String.valueOf, so a null message appears as "null".
 */
package com.valrenix.afrimus.Utilities;

import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valrenix.afrimus.CustomApplication;

/** Log, Toast and Snackbar shortcuts. */
public class L {
    private static final String TAG = "AFRIMUS";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(String.valueOf(tag), String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(String.valueOf(tag), String.valueOf(message));
    }

    public static void ts(String message) {
        // Uses the application context, so no activity is needed. Like any Toast, it must run on a
        // thread with a Looper, normally the main thread.
        Toast.makeText(CustomApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void tl(String message) {
        Toast.makeText(CustomApplication.getContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void snackL(View view, String message) {
        // Snackbar.make searches upward from the view for a parent to show the bar in.
        Snackbar.make(view, String.valueOf(message), Snackbar.LENGTH_LONG).show();
    }

    public static void snackS(View view, String message) {
        Snackbar.make(view, String.valueOf(message), Snackbar.LENGTH_SHORT).show();
    }
}
