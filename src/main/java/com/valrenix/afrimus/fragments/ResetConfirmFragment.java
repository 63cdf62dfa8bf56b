/*
 * Confirms a password reset by sending a six-character code, with the phone number passed to
 * newInstance, to the reset-confirm endpoint, and announces success with a local "RESET_CONFIRMED"
 * broadcast. The code comes from six single-character boxes the user fills. When RECEIVE_SMS is
 * granted at view creation, it can also come from an incoming SMS: its digits are typed into the
 * boxes on a timer and then submitted. initialize builds the SMS receiver, which onResume
 * registers and onPause unregisters, and it posts the step that unlocks manual entry. The shared
 * Handler carries every delayed step and is cleared in onDestroyView; resetConfirm locks the
 * button while a request is in flight.
 */
package com.valrenix.afrimus.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomEdit;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetConfirmFragment extends Fragment {
    private String TAG = "ResetConfirmFragment";
    /**
     * Kept from onAttach; the Volley callbacks and the receiver register and unregister calls all
     * go through this context rather than getActivity().
     */
    Context context;
    ProgressBar progressBar;
    CustomButton btn_verify;
    CustomEdit code_1;
    CustomEdit code_2;
    CustomEdit code_3;
    CustomEdit code_4;
    CustomEdit code_5;
    CustomEdit code_6;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;

    /**
     * Main-thread handler created in onCreate; it carries the manual-input unlock and every SMS
     * fill step, so removing its callbacks stops all of them.
     */
    Handler handler;
    /**
     * Stays null unless RECEIVE_SMS was granted when initialize ran; onResume and onPause both
     * test this field, so registration and unregistration stay paired.
     */
    BroadcastReceiver smsReceived;
    /**
     * Last code read from an SMS; the delayed fill steps read this field when they run, not when
     * they are posted, so a second matching SMS within the two seconds changes what the remaining
     * steps type and submit.
     */
    String code;
    LinearLayout main_sms_verif__layout;
    String phoneNumber;

    /**
     * Stores the number under "RESET_PHONE_NUMBER", the key onCreate reads back, so the fragment
     * must be created through here for onCreate to find its arguments.
     */
    public static ResetConfirmFragment newInstance(String phoneNumber){
        ResetConfirmFragment instance = new ResetConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RESET_PHONE_NUMBER", phoneNumber);
        instance.setArguments(bundle);
        return instance;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        phoneNumber = getArguments().getString("RESET_PHONE_NUMBER");
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_reset_confirm, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize(view);
    }

    /**
     * Locks the button and blanks its label while the progress bar shows, then POSTs phone_number
     * and code. On success it only broadcasts, leaving the button locked and the bar visible; on a
     * network error or a JSONException it restores the label, hides the bar and shows the
     * verification error toast.
     */
    private void resetConfirm(String code){
        btn_verify.setEnabled(false);
        btn_verify.setText("");
        progressBar.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        try{
            params.put("phone_number", phoneNumber);
            params.put("code", code);
            CustomJSONObject request = new CustomJSONObject(Request.Method.POST, UserService.URL_RESET_PASSWORD_CONFIRM, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d(TAG, response.toString());
                    // A LocalBroadcastManager broadcast reaches only receivers registered with
                    // LocalBroadcastManager inside this app process.
                    Intent intent = new Intent("RESET_CONFIRMED");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Read through the view and the kept context: the user may have left the
                    // screen by now.
                    btn_verify.setEnabled(true);
                    btn_verify.setText(R.string.verify);
                    progressBar.setVisibility(View.GONE);
                    L.tl(context.getString(R.string.message_verification_error));
                }
            });
            requestQueue.add(request);
        }catch (JSONException e){
            btn_verify.setEnabled(true);
            btn_verify.setText(getString(R.string.verify));
            progressBar.setVisibility(View.GONE);
            L.tl(getResources().getString(R.string.message_verification_error));
        }
    }
    /**
     * Unlocks the six boxes and the button; initialize posts it either at once or after five
     * seconds, which leaves an SMS time to fill the code first.
     */
    private Runnable activateManuelInput = new Runnable() {
        @Override
        public void run() {
            enableDisableFields(true);
        }
    };
    void initialize(View view){
        progressBar = (ProgressBar)view.findViewById(R.id.verification_progress);
        code_1 = (CustomEdit) view.findViewById(R.id.code_1);
        code_2 = (CustomEdit) view.findViewById(R.id.code_2);
        code_3 = (CustomEdit) view.findViewById(R.id.code_3);
        code_4 = (CustomEdit) view.findViewById(R.id.code_4);
        code_5 = (CustomEdit) view.findViewById(R.id.code_5);
        code_6 = (CustomEdit) view.findViewById(R.id.code_6);
        btn_verify = (CustomButton) view.findViewById(R.id.btn_verify);
        progressBar = (ProgressBar) view.findViewById(R.id.verification_progress);

        main_sms_verif__layout = (LinearLayout)view.findViewById(R.id.main_sms_verif__layout);

        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.WHITE, 0x50000000));
        // The permission is checked only once, here; granting it later while this view exists does
        // not create the receiver.
        if(CommonFuncs.isPermissionGranted(context, Manifest.permission.RECEIVE_SMS)){

            L.d("SMS_READ", "PERMISSION OK");
            smsReceived = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A message may arrive split over several PDUs, and each PDU is parsed and
                    // checked for the code on its own.
                    Bundle pudsBundle = intent.getExtras();
                    if(pudsBundle != null){
                        Object[] pdus = (Object[]) pudsBundle.get("pdus");
                        for(int i=0; i<pdus.length; i++){
                            SmsMessage message = null;
                            // From API 23 the two-argument createFromPdu uses the intent's
                            // "format" extra to pick the PDU encoding; older releases have only
                            // the one-argument form.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                String format = pudsBundle.getString("format");
                                message = SmsMessage.createFromPdu((byte[]) pdus[i],format);
                            }else{
                                message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            }
                            L.d("SMS_READ","Originated address "+message.getOriginatingAddress());
                            L.d("SMS_READ", "message body received");
                            // The code follows the first "-" of a ValreNix SMS; its digits are filled in one by one
                            if(message.getMessageBody().contains("ValreNix")){
                                // Example: the body "ValreNix code - 482913" splits into "ValreNix
                                // code " and " 482913", and part 1 trims to "482913"; a body with
                                // no dash gives one part and is ignored.
                                String[] smsParts = message.getMessageBody().split("-");
                                if(smsParts.length > 1){
                                    code = smsParts[1].trim();
                                    // At least six characters are needed so charAt(5) below
                                    // exists: "12345" is dropped, while "1234567" fills the boxes
                                    // with 123456 but resetConfirm still receives all seven
                                    // characters.
                                    if(code.length() > 5){
                                        // Steps run 200 ms apart, from 500 to 1500 ms, so the
                                        // digits appear one after another; each setText also fires
                                        // that box's watcher, which moves focus to the next box.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_1.setText(String.format("%s",code.charAt(0)));
                                            }
                                        }, 500);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_2.setText(String.format("%s",code.charAt(1)));
                                            }
                                        }, 700);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_3.setText(String.format("%s",code.charAt(2)));
                                            }
                                        }, 900);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_4.setText(String.format("%s",code.charAt(3)));
                                            }
                                        }, 1100);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_5.setText(String.format("%s",code.charAt(4)));
                                            }
                                        }, 1300);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_6.setText(String.format("%s",code.charAt(5)));
                                            }
                                        }, 1500);
                                        // Submits 500 ms after the last digit, passing the code
                                        // field directly rather than getCode(), and without the
                                        // isCodeValid check the button path uses.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                resetConfirm(code);
                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        }
                        L.d("SMS__", "");
                    }
                }
            };
            // The Handler runs posted work only after initialize returns, so the disable below
            // always happens first and this unlock reopens the inputs five seconds later.
            handler.postDelayed(activateManuelInput, 5000);
        }else {
            L.d("SMS_READ", "PERMISSION NOT OK");
            // Without the permission no SMS can fill the code, so manual entry is unlocked on the
            // next pass of the main loop.
            handler.post(activateManuelInput);
        }
        // All inputs start locked; the unlock posted above decides when they reopen.
        enableDisableFields(false);
        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every box holds a non-blank character; the request
                // carries the boxes' joined text.
                if(isCodeValid()){

                    resetConfirm(getCode());
                }
            }
        });
        // Each watcher moves focus forward once its box is non-empty; code_6 has no watcher, and
        // deleting a character never moves focus back.
        code_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().trim().isEmpty())
                    code_2.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        code_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().trim().isEmpty())
                    code_3.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        code_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().trim().isEmpty())
                    code_4.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        code_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().trim().isEmpty())
                    code_5.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        code_5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().trim().isEmpty())
                    code_6.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Locks or unlocks the six boxes and the verify button together.
     */
    private void enableDisableFields(boolean enable) {
        code_1.setEnabled(enable);
        code_2.setEnabled(enable);
        code_3.setEnabled(enable);
        code_4.setEnabled(enable);
        code_5.setEnabled(enable);
        code_6.setEnabled(enable);
        btn_verify.setEnabled(enable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the system SMS broadcast with a raised priority; the receiver is registered
        // on the attached context and stays registered until onPause.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(99999);
        L.d("SMS_READ", "ONRESUME CALLED");
        if(smsReceived != null){
            L.d("SMS_READ", "smsReceived not null");
            context.registerReceiver(smsReceived, new IntentFilter(intentFilter));
        }else{
            L.d("SMS_READ", "smsReceived is null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d("SMS_READ", "ONPAUSE CALLED");
        if(smsReceived != null){
            L.d("SMS_READ", "ONPAUSE smsReceived not null");
            // Skipped when the field is null, matching onResume, which registered nothing in that
            // case.
            context.unregisterReceiver(smsReceived);
        }else{
            L.d("SMS_READ", "ONPAUSE smsReceived is null");
        }
    }

    /**
     * The posted steps that fill in and submit the code go with the view.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Checks only that each box has a non-blank character after trimming; on failure it shows a
     * short toast and the caller sends nothing.
     */
    boolean isCodeValid(){
        if( code_1.getEditableText().toString().trim().isEmpty() ||
                code_2.getEditableText().toString().trim().isEmpty() ||
                code_3.getEditableText().toString().trim().isEmpty() ||
                code_4.getEditableText().toString().trim().isEmpty() ||
                code_5.getEditableText().toString().trim().isEmpty() ||
                code_6.getEditableText().toString().trim().isEmpty() ) {
            L.ts("Code must be six digit");
            return false;
        }
        return true;
    }
    /**
     * Joins the six boxes in order without trimming, e.g. "4","8","2","9","1","3" gives "482913".
     */
    String getCode(){
        return    code_1.getEditableText().toString()+
                  code_2.getEditableText().toString()+
                  code_3.getEditableText().toString()+
                  code_4.getEditableText().toString()+
                  code_5.getEditableText().toString()+
                  code_6.getEditableText().toString();
    }
}
