package com.valrenix.afrimus.notification;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.valrenix.afrimus.Utilities.DBHelper;

/** Counts each received push as unread; NotificationActivity clears the count. */
public class ValreNixNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    @Override
    public void notificationReceived(OSNotification notification) {
        DBHelper.incrementNotificationCounter();
    }
}
