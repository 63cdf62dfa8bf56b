/*
 * Collects static helpers used across screens: connectivity and runtime-permission checks,
 * conversion between the server's year-month-day dates and display text, upload key stems, URL
 * validation, a share chooser for polls, and coloured or clickable text. The date helpers build a
 * new SimpleDateFormat on each call, so no formatter is shared between threads. All parsing goes
 * through parseDateString, which the other date methods reuse, so bad input is handled in one
 * place.
 */
package com.valrenix.afrimus.Utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;

import com.valrenix.afrimus.behaviours.TouchableSpan;
import com.valrenix.afrimus.models.Poll;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

/** Shared helpers: network, permissions, dates, sharing and spannable text. */
public class CommonFuncs {
    /**
     * Server dates use Locale.US so digits and separators never follow the device locale. Display
     * dates use the default locale, so month names are shown in the device's language.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online. A null active network means there
        // is no network at all.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** "PERMISSION_GRANTED" is true when already granted; otherwise the permission is requested. */
    public static Map<String, Boolean> checkPermission(Activity activity, String permission, int requestCode) {
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        if (isPermissionGranted(activity, permission)) {
            result.put("PERMISSION_GRANTED", true);
        } else {
            result.put("PERMISSION_GRANTED", false);
            // The request is asynchronous. The false result only means the permission is not
            // granted yet; the user's answer arrives later in the activity's permission callback
            // with this requestCode.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return result;
    }

    public static boolean isExplicitStorageRequired(Context context) {
        // Below Android M, permissions are granted at install, so only M and later can need a
        // runtime request. True means the caller still has to ask.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isExplicitSmsPermissionRequired(Context context) {
        // Follows the same rule as isExplicitStorageRequired, applied to sending SMS.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(context, Manifest.permission.SEND_SMS);
    }

    public static String formatDateToServer(Date date) {
        // Produces the zero-padded year-month-day text the server expects, always with ASCII
        // digits.
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        // Shows the day, the abbreviated month name and a four-digit year.
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * This overload parses rather than formats. It delegates to parseDateString, so it returns
     * null for null or unparseable input.
     */
    public static Date formatDate(String date) {
        return parseDateString(date);
    }

    public static String formatDateString(String date) {
        Date d = parseDateString(date);
        // If the input can't be parsed, including null, the original string is returned unchanged
        // instead of null.
        return d == null ? date : formatDate(d);
    }

    public static Date parseDateString(String date) {
        try {
            // DateFormat.parse reads a leading match and ignores trailing text, so a date followed
            // by a time still parses. The default lenient mode rolls out-of-range fields over, so
            // month 13 becomes January of the next year.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static String getDayFromDate(Date date) {
        // Gives the day of the month as two digits, for example "05".
        return new SimpleDateFormat("dd", Locale.getDefault()).format(date);
    }

    public static String getMonthFromDate(Date date) {
        return new SimpleDateFormat("MMM", Locale.getDefault()).format(date);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** S3 key stem prefix/yyyy/MM/dd/unique. */
    public static String getDateParts(Date date, String prefix) {
        // The random UUID makes every call unique even for the same prefix and day, so two uploads
        // never share a key. The result is the prefix, then year/month/day, then the UUID.
        return prefix + "/" + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date) + "/" + UUID.randomUUID().toString();
    }

    public static boolean validateUrl(String url) {
        // matches() requires the whole string to be a URL, unlike find(). Null is rejected before
        // the matcher is built.
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public static void sharePoll(Context context, Poll poll) {
        if (poll == null) {
            return;
        }
        // The shared text is the poll question, plus the link on its own line when the link is not
        // null.
        String text = poll.getQuestion();
        if (poll.getLink() != null) {
            text = text + "\n" + poll.getLink();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the system's default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static CharSequence generateSpannable(String text, int color) {
        // Null text becomes an empty spannable, so the span covers zero characters instead of
        // throwing.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** Colours the text and wraps each URL in a TouchableSpan that opens ViewLinkActivity. */
    public static CharSequence generateUrlSpannable(Context context, String text, int textColor, int backgroundColor,
                                                    int linkColor, int pressedBackgroundColor) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // The whole string gets the text colour first. Each URL found below also gets a
        // TouchableSpan that paints it with linkColor and a background.
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The matcher runs over the spannable itself, so start() and end() are valid setSpan
        // offsets. find() walks the matches left to right without overlap.
        Matcher matcher = Patterns.WEB_URL.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new TouchableSpan(context, matcher.group(), linkColor, backgroundColor, pressedBackgroundColor),
                    matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
