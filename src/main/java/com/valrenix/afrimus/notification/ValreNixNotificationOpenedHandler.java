/*
 * When a push is tapped, sets the from-notification flag and then starts the splash screen. The
 * flag is written before the start so the startup path can already read it. FLAG_ACTIVITY_NEW_TASK
 * is needed because the start comes from a context that is not an activity.
 */
package com.valrenix.afrimus.notification;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.activities.SplashScreenActivity;

/** Flags the opened push for MainActivity (which then shows NotificationActivity) and brings the app forward. */
public class ValreNixNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        Context context = CustomApplication.getContext();
        new PrefManager(context).setFromNotificationOpened(true);
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
