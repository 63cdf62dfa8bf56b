/*
 * Sends a batch of SMS votes to a short code and then records the vote with the server, reporting
 * progress through one notification per batch. An INTENT_SEND_SMS intent queues one text per
 * requested message, each carrying a pending broadcast to SmsSentReceiver. A later
 * INTENT_SMS_COMPLETED intent carries the count that went out. If that count and both ids are set,
 * it broadcasts the result locally and posts the vote with Volley. The response or error then
 * rewrites the same notification and broadcasts INTENT_SMS_COMPLETED again with the totals.
 * Counters stored under keys suffixed with the notification id are cleared at the end of every
 * completed batch.
 */
package com.valrenix.afrimus.android_services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.receivers.SmsSentReceiver;
import com.valrenix.afrimus.services.PollService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsSentService extends IntentService {

    /**
     * The system creates an IntentService through its no-argument constructor, and the name passed
     * up is used for the worker thread.
     */
    public SmsSentService() {
        super("SmsSentService");
    }

    public SmsSentService(String name) {
        super(name);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Missing extras fall back to 0
     * for counts and the notification id, and -1 for the poll and choice ids.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            int smsTotalQuantity = intent.getIntExtra("SMS_TOTAL_QUANTITY", 0);
            int notificationId = intent.getIntExtra(PrefManager.SMS_NOTIFICATION_ID, 0);
            long pollId = intent.getLongExtra("POLL_ID", -1);
            long choiceId = intent.getLongExtra("POLL_CHOICE_ID", -1);
            String choiceText = intent.getStringExtra("POLL_CHOICE_TEXT");
            // An intent with no action, or an action not listed below, is dropped without any
            // notification change.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "INTENT_SEND_SMS":
                        String shortCode = intent.getStringExtra("SHORT_CODE");
                        String shortMessage = intent.getStringExtra("SHORT_MESSAGE");
                        // Posts under the batch's notification id, so the later partial or
                        // complete message replaces this text rather than adding a second
                        // notification.
                        updateNotification(notificationId, getString(R.string.sending_sms));
                        sendSms(smsTotalQuantity, pollId, choiceId, notificationId, shortCode, shortMessage, choiceText);
                        break;
                    case "INTENT_SMS_COMPLETED":
                        int smsQuantitySent = intent.getIntExtra("SMS_QUANTITY_SENT", 0);
                        // The vote is skipped when nothing was sent or either id is missing, for
                        // example a quantity of 0 or a POLL_ID left at -1. The counters below are
                        // still cleared in that case.
                        if (smsQuantitySent != 0 && pollId != -1 && choiceId != -1) {
                            Intent intentComplete = new Intent("INTENT_SMS_COMPLETED");
                            intentComplete.putExtra("SMS_QUANTITY_SENT", smsQuantitySent);
                            intentComplete.putExtra("POLL_ID", pollId);
                            intentComplete.putExtra("POLL_CHOICE_ID", choiceId);
                            LocalBroadcastManager.getInstance(SmsSentService.this).sendBroadcast(intentComplete);
                            vote(pollId, choiceId, smsQuantitySent, smsTotalQuantity, notificationId, choiceText);
                        }

                        // These keys are suffixed with the notification id, so two batches running
                        // at once keep separate tried and sent counters.
                        PrefManager.getInstance().remove(PrefManager.SMS_TOTAL_TRIED + "_" + notificationId);
                        PrefManager.getInstance().remove(PrefManager.SMS_TOTAL_SENT_SUCCESSFULLY + "_" + notificationId);

                        break;
                }
            }
        }
    }

    /**
     * Calls sendTextMessage once per requested message, so a quantity of 3 queues three identical
     * texts, and 0 or less queues none. A failure on one message is logged and the loop goes on to
     * the next. Only the sent intent is attached, because the delivery-report argument is null.
     */
    private void sendSms(int smsTotalQuantity, long pollId, long choiceId, int notificationId, String shortCode, String shortMessage, String choiceText) {
        SmsManager smsManager = SmsManager.getDefault();
        for (int index = 0; index < smsTotalQuantity; index++) {
            // Every sent-intent of a batch carries the same extras, and the batch's notification id
            // as request code, so SmsSentReceiver can tie each delivery result back to this poll,
            // choice and notification.
            Intent sentIntent = new Intent(SmsSentService.this, SmsSentReceiver.class);
            sentIntent.putExtra("SMS_TOTAL_QUANTITY", smsTotalQuantity);
            sentIntent.putExtra("POLL_ID", pollId);
            sentIntent.putExtra("POLL_CHOICE_ID", choiceId);
            sentIntent.putExtra("POLL_CHOICE_TEXT", choiceText);
            sentIntent.putExtra(PrefManager.SMS_NOTIFICATION_ID, notificationId);

            try {
                smsManager.sendTextMessage(shortCode, null, shortMessage,
                        PendingIntent.getBroadcast(SmsSentService.this, notificationId, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT), null);
                L.d("SMS_SENT", String.format(Locale.getDefault(), "%s %s %d", shortCode, shortMessage, index));

            } catch (Exception e) {
                L.d("SMS_SENT", "COMPLAINING");
            }
        }
    }

    /**
     * Progress variant of the notification, drawn as a determinate bar of current out of max.
     * Unlike the two-argument form, it sets no large icon.
     */
    public static void updateNotification(int notificationId, String content, int max, int current) {
        NotificationManager mNotifyManager = (NotificationManager) CustomApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CustomApplication.getContext());
        mBuilder.setContentTitle(CustomApplication.getContext().getResources().getString(R.string.app_name))
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setProgress(max, current, false);

        // The expanded big-text style is only added when there is text to show, so a null content
        // gives a plain collapsed notification.
        if (content != null)
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(content));
        // getSystemService can return null, in which case nothing is shown.
        if (mNotifyManager != null)
            mNotifyManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Shows text with no progress bar. Because it reuses the same id, it replaces any earlier
     * notification for the batch, including a progress one.
     */
    public static void updateNotification(int notificationId, String content) {
        Bitmap icon = BitmapFactory.decodeResource(CustomApplication.getContext().getResources(),
                R.mipmap.ic_launcher);
        NotificationManager mNotifyManager = (NotificationManager) CustomApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CustomApplication.getContext());
        mBuilder.setContentTitle(CustomApplication.getContext().getResources().getString(R.string.app_name))
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setCategory(Notification.CATEGORY_SERVICE);

        if (mNotifyManager != null)
            mNotifyManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Posts quantity, choice_id and device_model to the vote URL for the poll. The callbacks
     * capture the counts as final values and use only the application context and the static
     * notification helpers, so they do not depend on this service instance.
     */
    private void vote(long pollId, long choiceId, final int quantitySuccessfullySent, final int smsTotalQuantity, final int notificationId, final String choiceText) {
        JSONObject dataJSONObject = new JSONObject();
        try {
            dataJSONObject.put("quantity", quantitySuccessfullySent);
            dataJSONObject.put("choice_id", choiceId);
            dataJSONObject.put("device_model", CommonFuncs.getDeviceName());

            CustomJSONObject customJSONObject = new CustomJSONObject(Request.Method.POST,
                    String.format(PollService.URL_SMS_VOTE, pollId),
                    dataJSONObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            L.d("SMS_VOTE_RES", response.toString());
                            // If the response has no status key, neither the notification nor the
                            // completion broadcast happens.
                            if (response.has("status")) {
                                try {
                                    if (response.getString("status").equals("success")) {
                                        // With 5 of 8 messages sent, the partial message is filled
                                        // with 5, 8 and 3 (the number that failed).
                                        if (quantitySuccessfullySent < smsTotalQuantity) {
                                            updateNotification(notificationId, CustomApplication.getContext().getString(R.string.partial_sms_message, "" + quantitySuccessfullySent, "" + smsTotalQuantity, "" + (smsTotalQuantity - quantitySuccessfullySent)));
                                        } else {
                                            updateNotification(notificationId, CustomApplication.getContext().getString(R.string.complete_sms_message, "" + quantitySuccessfullySent, choiceText));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Because this runs in finally, the completion broadcast goes
                                    // out whether the status was success, something else, or
                                    // getString threw.
                                    Intent smsCompletedIntent = new Intent("INTENT_SMS_COMPLETED");
                                    smsCompletedIntent.putExtra("SMS_TOTAL_QUANTITY", smsTotalQuantity);
                                    smsCompletedIntent.putExtra("SMS_TOTAL_SENT_SUCCESSFULLY", quantitySuccessfullySent);
                                    smsCompletedIntent.putExtra(PrefManager.SMS_NOTIFICATION_ID, notificationId);
                                    LocalBroadcastManager.getInstance(CustomApplication.getContext()).sendBroadcast(smsCompletedIntent);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Intent smsCompletedIntent = new Intent("INTENT_SMS_COMPLETED");
                    smsCompletedIntent.putExtra("SMS_TOTAL_QUANTITY", smsTotalQuantity);
                    smsCompletedIntent.putExtra("SMS_TOTAL_SENT_SUCCESSFULLY", quantitySuccessfullySent);
                    smsCompletedIntent.putExtra(PrefManager.SMS_NOTIFICATION_ID, notificationId);
                    LocalBroadcastManager.getInstance(CustomApplication.getContext()).sendBroadcast(smsCompletedIntent);

                    // On a network or server error the notification still reports how many texts
                    // went out, since those messages were already sent.
                    if (quantitySuccessfullySent < smsTotalQuantity) {
                        updateNotification(notificationId, CustomApplication.getContext().getString(R.string.partial_sms_message, "" + quantitySuccessfullySent, "" + smsTotalQuantity, "" + (smsTotalQuantity - quantitySuccessfullySent)));
                    } else {
                        updateNotification(notificationId, CustomApplication.getContext().getString(R.string.complete_sms_message, "" + quantitySuccessfullySent, choiceText));
                    }
                }
            });
            VolleySingleton.getInstance().getRequestQueue().add(customJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
