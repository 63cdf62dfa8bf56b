/*
 * Lets the user vote several times for one poll choice, by sending SMS messages to a short code
 * for an SMS poll or by paying through a link for a paid poll. onCreate turns the intent's poll
 * JSON and choice index into state, and initialize binds the views. The submit button or the
 * keyboard's send action runs validateAndSend, which checks the quantity and the SMS permission
 * and then either shows the confirm dialog or goes straight to checkSmsCredit or getLink. An
 * approved credit check hands sending to SmsSentService under a random notificationId, and the
 * broadcast receiver uses that id to match the completion report. The poll type string decides the
 * branch at each step, and the quantity field's text is parsed again at each step instead of being
 * stored.
 */
package com.valrenix.afrimus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.android_services.SmsSentService;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomEdit;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.PollChoice;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the submit button, the close button and the confirm dialog's
 * check box; onClick tells them apart by view id.
 */
public class SmsPollVoteActivity extends AppCompatActivity implements View.OnClickListener{

    RequestQueue requestQueue;
    Poll poll;
    CustomText smsMessage, smsPriceLabel, smsTotal;
    CustomEdit smsQuantity;
    CustomButton btnSubmit, btnClose;
    /**
     * Index into poll.getPoll_choices(); -1 means the intent lacked the extra and the activity
     * closes in onCreate.
     */
    int choicePosition;
    SmsManager sms;
    RelativeLayout containerSpecialCode;
    CustomText progressText;
    CustomText smsResultMessage;
    ProgressBar loadingProgess;
    LinearLayout loadingContainer;
    ImageView smsResultImage;
    RelativeLayout resultContainer;
    CoordinatorLayout layout_container;
    Toolbar toolbar;
    /**
     * Text the vote is cast with: the choice's trimmed short code text for SMS polls, or the
     * choice text for other types. It is shown in red in the prompt and passed to the service as
     * SHORT_MESSAGE.
     */
    String message;
    private static final int REQUEST_SMS_PERMISSION_CODE = 101;
    private final String TAG = SmsPollVoteActivity.class.getSimpleName();
    int totalSent = 0;
    int totalTried = 0;
    /**
     * Random id put on the service intent; the receiver ignores completion broadcasts that carry a
     * different id.
     */
    int notificationId;
    /**
     * Set in sendSms and cleared by the receiver; it only decides whether leaving shows the
     * "Sending SMS" toast.
     */
    boolean isSending = false;
    PrefManager pref;
    /**
     * Inflated only when the confirm dialog preference is on, then reused as the custom view of
     * every confirm dialog.
     */
    View checkBoxLayout;
    CheckBox confirmDialogCheckBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_poll);

        requestQueue = VolleySingleton.getInstance().getRequestQueue();

        pref = new PrefManager(this);

        // Gson returns null for a null string, so a missing POLL_EXTRA leaves poll null and
        // triggers the check below.
        poll = new Gson().fromJson(getIntent().getStringExtra("POLL_EXTRA"), Poll.class);
        choicePosition = getIntent().getIntExtra("POLL_CHOICE_POSITION_EXTRA", -1);


        // The return stops initialize, which dereferences poll and choicePosition on every path.
        if (poll == null || choicePosition == -1) {
            finish();
            return;
        }

        initialize();



    }

    void initialize() {

        layout_container = (CoordinatorLayout) findViewById(R.id.layout_container);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.paid_poll));

        // The check box is built only when the confirm dialog can appear; clicking it writes the
        // inverse of its state to this same preference in onClick.
        if(pref.getBooleanTrue(PrefManager.SHOW_SMS_SEND_CONFIRM_DIALOG)) {
            checkBoxLayout = View.inflate(this, R.layout.layout_check_box, null);
            confirmDialogCheckBox = (CheckBox) checkBoxLayout.findViewById(R.id.check_box);
            confirmDialogCheckBox.setText(R.string.dont_show_again);
            confirmDialogCheckBox.setOnClickListener(this);
        }

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.paid_poll));
        }

        containerSpecialCode = (RelativeLayout) findViewById(R.id.container_special_code);
        resultContainer = (RelativeLayout) findViewById(R.id.result_container);
        smsQuantity = (CustomEdit) findViewById(R.id.sms_quantity);
        loadingProgess = (ProgressBar) findViewById(R.id.loading);
        smsMessage = (CustomText) findViewById(R.id.sms_message);
        smsPriceLabel = (CustomText) findViewById(R.id.sms_price_label);
        smsTotal = (CustomText) findViewById(R.id.sms_total);
        btnSubmit = (CustomButton) findViewById(R.id.btn_submit);
        btnClose = (CustomButton) findViewById(R.id.btn_close);
        progressText = (CustomText) findViewById(R.id.progress_text);
        smsResultMessage = (CustomText) findViewById(R.id.sms_result_message);
        loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
        smsResultImage = (ImageView) findViewById(R.id.sms_result_image);



        // Example: for an SMS poll whose chosen entry has short code text " A2 ", message becomes
        // "A2"; for any other poll type it is the entry's choice text as is.
        message = PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()) ? poll.getPoll_choices().get(choicePosition).getShort_code_text().trim() : poll.getPoll_choices().get(choicePosition).getChoice_text();

        smsPriceLabel.setText(getString(R.string.sms_price_label, poll.getPrice_per_sms()));
        Spannable span = new SpannableString(message);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The red-highlighted sentence is built only when a short code exists; otherwise
        // smsMessage keeps whatever text the layout gives it.
        if(poll.getShort_code() != null){
            Spannable span2 = new SpannableString(poll.getShort_code());
            span2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed)), 0, poll.getShort_code().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            smsMessage.setText(TextUtils.concat(span," will be sent to the short code ",span2, " using your credit."));
        }
        // INVISIBLE rather than GONE keeps the prompt's space in the layout for paid polls.
        smsMessage.setVisibility(PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()) ? View.VISIBLE : View.INVISIBLE);

        btnSubmit.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        smsQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                   // Total = quantity × price per SMS, e.g. "3" at 0.5 gives 1.5. Empty or
                   // non-numeric text throws NumberFormatException, which is swallowed, so the
                   // last total stays on screen.
                   smsTotal.setText(getString(R.string.total_sms_price, Float.valueOf(Integer.valueOf(s.toString()) * poll.getPrice_per_sms())));
                } catch (NumberFormatException e) {

                }
            }
        });

        smsQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // The keyboard's send action takes the same path as the submit button; any other
                // action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    validateAndSend();
                    handled = true;
                }

                return handled;
            }
        });



        // LightingColorFilter multiplies each channel by black, which removes the spinner's own
        // colour, so the result comes only from the added constant.
        loadingProgess.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0x50000000));

    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view nothing
     * happens.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showConfirmDialog() {

        // Builds the prompt from the quantity text, the vote message and the total price. SMS
        // polls add the short code and format the total with %s; other types use %.2f, e.g. 3 ×
        // 0.5 gives "1.50". The quantity is parsed again here, so this relies on validateAndSend
        // having checked it.
        String message = PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()) ?
                getString(
                R.string.sms_message_confirm, smsQuantity.getText().toString(), this.message, poll.getShort_code(),
                        String.format(Locale.getDefault(), "%s" , poll.getPrice_per_sms() * Integer.valueOf(smsQuantity.getText().toString())) ) :
                getString(R.string.paid_message_confirm, smsQuantity.getText().toString(), this.message, String.format(Locale.getDefault(), "%.2f", poll.getPrice_per_sms() * Integer.valueOf(smsQuantity.getText().toString())));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same check box view, inflated in initialize, is attached each time this dialog is
        // built, so it leaves the previous dialog first.
        if (checkBoxLayout.getParent() != null) {
            ((ViewGroup) checkBoxLayout.getParent()).removeView(checkBoxLayout);
        }
        builder.setView(checkBoxLayout);
        builder.setTitle(R.string.confirm_).setMessage(message);
        builder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Continues the same branch as showConfirmDialogOrSend; a poll type matching
                // neither constant does nothing.
                if(PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()))
                      checkSmsCredit();
                else if(PollType.PAID_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()))
                      getLink();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog dialog = builder.create();
        // The button colours are set in the show listener because AlertDialog.getButton returns
        // the buttons only once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(SmsPollVoteActivity.this,R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(SmsPollVoteActivity.this,R.color.colorPrimary));
            }
        });
        dialog.show();

    }

    /**
     * Reports that sending could not start; it is shown when obtaining the SmsManager or the
     * notification id throws in sendSms.
     */
    public void showFailureDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unable_to_send_sms).setMessage(R.string.sms_failure_message_hint);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(SmsPollVoteActivity.this,R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(SmsPollVoteActivity.this,R.color.colorPrimary));
            }
        });
        dialog.show();

    }

    /**
     * Asks the server whether the SMS vote may go ahead. The spinner replaces the submit button so
     * the request cannot be sent twice, and each outcome either leaves the screen or brings the
     * button back.
     */
    private void checkSmsCredit() {

        progressText.setText(R.string.please_wait);
        loadingContainer.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.GONE);

        JSONObject postParam = new JSONObject();
        try {

            postParam.put("poll_id", poll.getId());
            // The quantity is sent as the field's string, not as a number.
            postParam.put("sms_quantity",smsQuantity.getText().toString());
            CustomJSONObject voteRequest = new CustomJSONObject(Request.Method.POST, PollService.URL_CHECK_SMS_CREDIT, postParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d(response.toString());

                    L.d("Verify if Response has results");
                    // The answer is read from the boolean "results", or from "detail" when
                    // "results" is absent. A missing or non-boolean value leaves res false, which
                    // counts as a refusal.
                    boolean res = false;
                    if(response.has("results")) {
                        try {
                            res = response.getBoolean("results");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        L.d("response doesn't have results ");
                        if(response.has("detail")) {
                            try {
                                res = response.getBoolean("detail");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Approval goes on to sendSms, which closes this screen; refusal shows the
                    // snackbar and brings the submit button back.
                    if (res) {
                        sendSms();

                    } else {
                        L.snackL(layout_container, getString(R.string.voting_temporary_disable));
                        loadingContainer.setVisibility(View.GONE);
                        btnSubmit.setVisibility(View.VISIBLE);
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    L.tl(VolleyErrorHelper.getMessage(error, SmsPollVoteActivity.this));
                    // The submit button comes back for another try.
                    loadingContainer.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                }
            });

            requestQueue.add(voteRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            L.ts("Unable to vote");
        }

    }

    /**
     * Delegates the actual sending to SmsSentService and closes this screen, so results reach this
     * activity only through the completion broadcast.
     */
    private void sendSms() {

        // Set before the service starts so that the onBackPressed call at the end shows the
        // notification toast.
        isSending = true;

        try {
            sms = SmsManager.getDefault();

            // Id used to match the completion broadcast of the sending service to this request
            Calendar now = Calendar.getInstance();
            // The random int dominates the sum; int addition wraps on overflow, which is harmless
            // because the id is only compared for equality.
            notificationId = now.get(Calendar.MILLISECOND)+ now.get(Calendar.SECOND) + new Random().nextInt();


        }catch (Exception e) {

            e.printStackTrace();
            showFailureDialog();
        }
        Intent it=new Intent(SmsPollVoteActivity.this,SmsSentService.class);
        it.setAction("INTENT_SEND_SMS");
        // The service receives the quantity as an int, parsed from the already validated field.
        it.putExtra("SMS_TOTAL_QUANTITY",Integer.valueOf(smsQuantity.getText().toString()));
        it.putExtra("POLL_ID",poll.getId());
        it.putExtra("SHORT_CODE",poll.getShort_code().trim());
        it.putExtra("SHORT_MESSAGE",message);
        it.putExtra("POLL_CHOICE_TEXT",poll.getPoll_choices().get(choicePosition).getChoice_text());
        it.putExtra("POLL_CHOICE_ID",poll.getPoll_choices().get(choicePosition).getId());
        it.putExtra(PrefManager.SMS_NOTIFICATION_ID,notificationId);
        startService(it);

        // After this the activity is closed and the receiver below is unregistered in onPause, so
        // progress is followed through the notification the toast mentions.
        onBackPressed();
    }


	@Override
    protected void onResume() {
        super.onResume();

        // Registration and unregistration in onPause use the same poll type condition, so each
        // registration is paired with an unregistration.
        if(PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim())){
            IntentFilter filter = new IntentFilter();
            filter.addAction("INTENT_SMS_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        if(PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()))
           LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Shows a partial or total failure. Example: quantity 5 with sents 3 shows "3", the field's
     * text and "2" with a check icon; sents 0 shows the failure text with a red close icon.
     */
    private void showAllSmsNotSent(int quantity,int sents) {
        if(sents > 0) {
            smsResultMessage.setText(getString(
                    R.string.partial_sms_message,
                    sents+"",
                    smsQuantity.getText(),
                    (quantity-sents)+""));

            setImageView(R.drawable.ic_check_white, R.color.trending_bg_1);
        }
        else {
            smsResultMessage.setText(R.string.unable_to_send_sms);
            setImageView(R.drawable.ic_close_black, R.color.colorRed);
        }
        loadingContainer.setVisibility(View.GONE);
        containerSpecialCode.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Handles the service's completion broadcast while this activity is resumed.
     */
    BroadcastReceiver receiver=new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null){
                String action = intent.getAction();
                switch (action) {
                    case "INTENT_SMS_COMPLETED":
                        int sent = intent.getIntExtra("SMS_TOTAL_SENT_SUCCESSFULLY",0);
                        int quantity = intent.getIntExtra("SMS_TOTAL_QUANTITY",0);
                        int notificationId = intent.getIntExtra(PrefManager.SMS_NOTIFICATION_ID,0);
                        // Only a broadcast whose id matches this activity's last sendSms updates
                        // the message and icon; the panel switch below runs for every broadcast
                        // received.
                        if(SmsPollVoteActivity.this.notificationId == notificationId) {
                            // The sent count is compared with the quantity still in the field: 4
                            // sent of "5" goes to the partial branch, 5 of "5" to the complete
                            // branch.
                            if (sent < Integer.valueOf(smsQuantity.getText().toString())) {
                                showAllSmsNotSent(quantity, sent);
                            } else {
                                smsResultMessage.setText(getString(R.string.complete_sms_message, sent + "", quantity + ""));
                                setImageView(R.drawable.ic_check_white, R.color.colorGreen);
                            }
                        }
                        break;
                }
            }
            loadingContainer.setVisibility(View.GONE);
            containerSpecialCode.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            isSending = false;
            isSending = false;


        }

    };

    /**
     * Loads the vector icon, wraps it so tinting works through DrawableCompat, and tints it with
     * the given colour resource.
     */
    void setImageView(@DrawableRes int id, @ColorRes int theme) {

        Drawable drawable = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), id, null));
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, theme));
        smsResultImage.setImageDrawable(drawable);
    }


    /**
     * Checks in order: empty text, text that is not an int (e.g. "abc" or a number beyond int
     * range) and zero. Each failure shows a toast and a field error and returns false; a negative
     * value such as "-2" parses, is not zero, and passes.
     */
    private boolean isValidQuantity() {
        if (smsQuantity.getText().toString().isEmpty()) {
            L.tl(getString(R.string.sms_quantity_required));
            smsQuantity.setError(getString(R.string.sms_quantity_required));
            return false;
        }

        try {
            Integer.valueOf(smsQuantity.getText().toString());
        } catch (NumberFormatException e) {

            L.tl(getString(R.string.sms_quantity_invalid));
            smsQuantity.setError(getString(R.string.sms_quantity_invalid));
            return false;

        }

        if (Integer.valueOf(smsQuantity.getText().toString()) == 0) {
            L.tl(getString(R.string.sms_quantity_invalid));
            smsQuantity.setError(getString(R.string.sms_quantity_invalid));
            return false;
        }

        return true;
    }

    /**
     * requestPermissions is an Activity method added in API 23, hence the suppressed lint warning.
     */
    @SuppressLint("NewApi")
    private void validateAndSend() {
        if(isValidQuantity()) {
            hideKeyboard();
            // For SMS polls that need a runtime permission, the flow stops here and resumes in
            // onRequestPermissionsResult once the permission is granted.
            if(PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()) && CommonFuncs.isExplicitSmsPermissionRequired(this)) {
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_SMS_PERMISSION_CODE);
                return;
            }
            showConfirmDialogOrSend();
        }
    }

    /**
     * Skips the confirm dialog when the user has ticked "don't show again" and goes straight to
     * the request that matches the poll type.
     */
    private void showConfirmDialogOrSend() {

        if (pref.getBooleanTrue(PrefManager.SHOW_SMS_SEND_CONFIRM_DIALOG)) {
            showConfirmDialog();
        } else if(PollType.SMS_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()))
               checkSmsCredit();
        else if(PollType.PAID_POLL.toString().equalsIgnoreCase(poll.getPoll_type().trim()))
               getLink();
    }


    /**
     * Asks the server for a payment page for a paid poll vote and opens it in ViewLinkActivity.
     */
    private void getLink() {

        progressText.setText(R.string.please_wait);
        loadingContainer.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.GONE);

        JSONObject postParam = new JSONObject();
        try {

            postParam.put("poll_id", poll.getId());
            postParam.put("quantity",smsQuantity.getText().toString());
            postParam.put("choice_id",poll.getPoll_choices().get(choicePosition).getId());
            // Example: price 0.5 and quantity "4" post a total_amount of 2.0 alongside the
            // quantity string.
            postParam.put("total_amount",poll.getPrice_per_sms() * Integer.valueOf(smsQuantity.getText().toString()));

            CustomJSONObject voteRequest = new CustomJSONObject(Request.Method.POST, PollService.URL_GET_PAID_POLL_URL, postParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // Only a response with redirect_url opens the link screen and closes this one;
                    // any other response brings the submit button back for another try.
                    if(response.has("redirect_url")){

                        // ViewLinkActivity gets the payment URL to load and a callback URL to
                        // watch for; finishing here keeps the back button from returning to this
                        // form.
                        Intent int_Watch = new Intent(SmsPollVoteActivity.this,ViewLinkActivity.class);

                        try {
                            int_Watch.putExtra("URL",response.getString("redirect_url"));
                            int_Watch.putExtra("HAS_URL_TO_WATCH", true);
                            int_Watch.putExtra("URL_TO_WATCH","https://www.votes.example/slydepay_callback");
                            startActivity(int_Watch);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        loadingContainer.setVisibility(View.GONE);
                        btnSubmit.setVisibility(View.VISIBLE);
                    }

                  L.d("PAID_POLL_RESPONSE", response.toString());

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    L.tl(VolleyErrorHelper.getMessage(error, SmsPollVoteActivity.this));
                    loadingContainer.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                }
            });

            requestQueue.add(voteRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            L.ts("Unable to vote");
        }

    }



    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_submit:
                validateAndSend();
                break;
            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.check_box:
                // A ticked box means "don't show again", so the preference stores the inverse; the
                // change applies from the next showConfirmDialogOrSend.
                pref.setBoolean(PrefManager.SHOW_SMS_SEND_CONFIRM_DIALOG, !confirmDialogCheckBox.isChecked());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SMS_PERMISSION_CODE: {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if(grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showConfirmDialogOrSend();
                }
                else {
                    L.snackS(layout_container, getString(R.string.permission_denied));
                }

            }
            break;
        }
    }

    @Override
    public void onBackPressed() {

        // The toast is only a notice; the back press goes ahead while the service keeps sending.
        if(isSending) {
            L.tl("Sending SMS. Check notification to see progress");
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes this activity directly, showing the same toast as a
            // back press while sending.
            case android.R.id.home:
                if(isSending) {
                    L.tl("Sending SMS. Check notification to see progress");
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
