/*
 * Sets up process-wide state once when the app starts: it starts OneSignal with custom received
 * and opened handlers, shown as notifications even while the app is in front, and registers
 * lifecycle callbacks that track the resumed activity. It then keeps itself in a static field and
 * caches the network country code. The static getters only read fields written in onCreate or by
 * the callbacks, so they return null, or throw in getContext's case, if used before the
 * application is created.
 */
package com.valrenix.afrimus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.onesignal.OneSignal;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.notification.ValreNixNotificationOpenedHandler;
import com.valrenix.afrimus.notification.ValreNixNotificationReceivedHandler;

public class CustomApplication extends Application {
    /**
     * Assigned in onCreate after OneSignal and the lifecycle callbacks are set up, and null before
     * that.
     */
    private static CustomApplication mInstance;
    private static String localCountryCode;
    /**
     * Written only by MyActivityLifecycleCallbacks: set on resume and cleared on pause, so it is
     * null whenever no activity is in front.
     */
    private static Activity currentyFocusedActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.startInit(this).
                inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationReceivedHandler(new ValreNixNotificationReceivedHandler()).setNotificationOpenedHandler(new ValreNixNotificationOpenedHandler())
                .init();

        registerActivityLifecycleCallbacks(new CustomApplication.MyActivityLifecycleCallbacks());

        mInstance = this;

        // Any exception here, such as a missing telephony service, leaves the fallback code "GH"
        // in place.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            localCountryCode = tm.getNetworkCountryIso().toUpperCase();
        } catch (Exception ex) {
            localCountryCode = "GH";
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();


        // Scales density by the 160 dpi baseline, so a density of 2.0 gives 320.
        int densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        L.d("DESPLAY_METRIC", densityDpi + "");
        L.d("DESPLAY_METRIC_N", metrics.density + "");
        L.d("DESPLAY_METRIC_densityDpi", metrics.densityDpi + "");
        L.d("DESPLAY_METRIC_heightPixels", metrics.heightPixels + "");
        L.d("DESPLAY_METRIC_widthPixels", metrics.widthPixels + "");
        L.d("DESPLAY_METRIC_xdpi", metrics.xdpi + "");
        L.d("DESPLAY_METRIC_ydpi", metrics.ydpi + "");
        L.d("DESPLAY_METRIC_scaledDensity", metrics.scaledDensity + "");


    }

    public static synchronized CustomApplication getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        // Throws a NullPointerException if called before onCreate has set mInstance.
        return mInstance.getApplicationContext();
    }

    public static String getLocalCountryCode() {
        return localCountryCode;
    }

    //wherever you need to check for the current focused activity
    public static Activity getCurrentFocusedActivity() {
        return currentyFocusedActivity;
    }

    /**
     * Of all the callbacks, only pause and resume do anything, and they keep
     * currentyFocusedActivity in step with the foreground.
     */
    private static final class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            currentyFocusedActivity = null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentyFocusedActivity = activity;
        }
    }
}
