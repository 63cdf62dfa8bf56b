/*
 * Keeps a running tally, per SMS batch, of send results reported by the platform, stored in
 * PrefManager under keys suffixed with the batch's notification id. On each result it increments
 * the tried count, refreshes the progress notification through SmsSentService, and increments the
 * success count when the send succeeded. When the tried count reaches the batch total, or no total
 * was supplied, it starts SmsSentService with INTENT_SMS_COMPLETED, the success count and the poll
 * details from the incoming intent.
 */
package com.valrenix.afrimus.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.android_services.SmsSentService;
import com.valrenix.afrimus.services.PollService;

import java.util.Locale;

/**
 * Counts the result of each sent SMS and reports to SmsSentService once all have been tried
 *
 */
public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PrefManager prefManager = PrefManager.getInstance();


        // Defaults to 0 when absent; the id suffixes every counter key, so batches with different
        // ids keep separate tallies.
        int notificationId = intent.getIntExtra(PrefManager.SMS_NOTIFICATION_ID, 0);
        // -1 marks a missing total, which makes the completion check below fire on the very first
        // result.
        int totalQuantity = intent.getIntExtra("SMS_TOTAL_QUANTITY", -1);


        // Counted before the result code is checked, so failed sends also count as tried.
        prefManager.setInt(PrefManager.SMS_TOTAL_TRIED + "_" + notificationId, prefManager.getInt(PrefManager.SMS_TOTAL_TRIED + "_" + notificationId) + 1);
        int sentTried = prefManager.getInt(PrefManager.SMS_TOTAL_TRIED + "_" + notificationId);
        L.d("SMS_RECEIVER", String.format(Locale.getDefault(), "%d %d", sentTried, notificationId));
        SmsSentService.updateNotification(notificationId, String.format(Locale.getDefault(), "Sending %s SMS out of %s", sentTried, totalQuantity), totalQuantity, sentTried);

        // Only RESULT_OK adds to the success tally; any other code counts as tried but not sent.
        if (getResultCode() == Activity.RESULT_OK) {
            prefManager.setInt(PrefManager.SMS_TOTAL_SENT_SUCCESSFULLY + "_" + notificationId, prefManager.getInt(PrefManager.SMS_TOTAL_SENT_SUCCESSFULLY + "_" + notificationId) + 1);
        }

        // Example: with a total of 3 the third result triggers completion; >= still fires if more
        // results arrive than the total.
        if (sentTried >= totalQuantity || totalQuantity == -1) {
            int sentSuccessfully = prefManager.getInt(PrefManager.SMS_TOTAL_SENT_SUCCESSFULLY + "_" + notificationId);
            Intent sms = new Intent(context, SmsSentService.class);
            sms.setAction(PollService.INTENT_SMS_COMPLETED);
            sms.putExtra("SMS_QUANTITY_SENT", sentSuccessfully);
            // Read again from the incoming intent with a default of 0, while the local
            // totalQuantity used above defaults to -1.
            sms.putExtra("SMS_TOTAL_QUANTITY", intent.getIntExtra("SMS_TOTAL_QUANTITY",0));
            sms.putExtra("POLL_ID", intent.getLongExtra("POLL_ID", -1l));
            sms.putExtra("POLL_CHOICE_ID", intent.getLongExtra("POLL_CHOICE_ID", -1l));
            sms.putExtra("POLL_CHOICE_TEXT", intent.getStringExtra("POLL_CHOICE_TEXT"));

            sms.putExtra(PrefManager.SMS_NOTIFICATION_ID, notificationId);
            context.startService(sms);
        }
    }

}
