/*
 * Runs a six-box verification-code screen that can be filled from an incoming SMS or by hand, then
 * sends the code to the server. The boxes and button start disabled. When the app holds
 * RECEIVE_SMS, a broadcast receiver, registered only between onResume and onPause, reads matching
 * texts, fills the boxes one digit at a time and submits on its own; manual entry opens five
 * seconds after the view is built, or at once without the permission. Both the button and the SMS
 * path go through VerifyCode, which POSTs the code with Volley. For a parsed user it stores setup
 * flags, the user and a token, then restarts MainActivity as a fresh task. The shared `code` field
 * carries the SMS code from the receiver to the delayed runnables that use it.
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.MainActivity;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomEdit;
import com.valrenix.afrimus.interfaces.OnFragmentChangeRequest;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerificationFragment extends Fragment {

    /**
     * Set in onAttach by casting the host, so attaching to a host that does not implement
     * OnFragmentChangeRequest throws ClassCastException there.
     */
    private OnFragmentChangeRequest fragmentChangeRequest;
    /**
     * Held by newInstance so that repeated calls return the same fragment object.
     */
    private static SmsVerificationFragment instance;
    CustomButton btn_verify;
    CustomEdit code_1;
    CustomEdit code_6;
    CustomEdit code_5;
    CustomEdit code_4;
    CustomEdit code_3;
    CustomEdit code_2;
    ProgressBar progressBar;
    LinearLayout main_sms_verif__layout;

    EditText verifyNumber;
    /**
     * Expected digit count: the SMS path needs at least this many characters, and the regex check
     * builds its pattern from it.
     */
    private static int CODE_LENGTH = 6;
    /**
     * Last code taken from an SMS. The delayed runnables read this field when they run, not when
     * they are posted, so a second matching SMS within two seconds changes what the pending ones
     * write and send.
     */
    String code;
    /**
     * Kept from onAttach and used for preferences, receiver registration and the error fallback
     * messages.
     */
    Context context;
    private PrefManager pref;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    /**
     * Created in onCreate on the main thread, so posted runnables run on the UI thread where the
     * views may be changed.
     */
    Handler handler;

    /**
     * Stays null when RECEIVE_SMS was missing at view creation; onResume and onPause check it
     * before registering or unregistering.
     */
    BroadcastReceiver smsReceived;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        fragmentChangeRequest = (OnFragmentChangeRequest) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        // PrefManager needs the context stored in onAttach, which the lifecycle calls before
        // onCreate.
        pref = new PrefManager(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sms_verification_layout, container, false);
        this.progressBar = (ProgressBar) root.findViewById(R.id.verification_progress);
        this.code_1 = (CustomEdit) root.findViewById(R.id.code_1);
        this.code_2 = (CustomEdit) root.findViewById(R.id.code_2);
        this.code_3 = (CustomEdit) root.findViewById(R.id.code_3);
        this.code_4 = (CustomEdit) root.findViewById(R.id.code_4);
        this.code_5 = (CustomEdit) root.findViewById(R.id.code_5);
        this.code_6 = (CustomEdit) root.findViewById(R.id.code_6);
        this.btn_verify = (CustomButton) root.findViewById(R.id.btn_verify);
        this.progressBar = (ProgressBar) root.findViewById(R.id.verification_progress);
        this.main_sms_verif__layout = (LinearLayout) root.findViewById(R.id.main_sms_verif__layout);
        // Tints the spinner: LightingColorFilter multiplies each channel by the first color and
        // adds the second.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.WHITE, 0x50000000));
        // Permission is checked once per view creation, so granting it later takes effect only
        // when the view is built again.
        if (CommonFuncs.isPermissionGranted(context, Manifest.permission.RECEIVE_SMS)) {
            L.d("SMS_READ", "PERMISSION OK");
            smsReceived = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Raw PDUs of the SMS broadcast. A long message arrives in several parts,
                        // and each part is checked alone here, so a body split across parts is
                        // matched part by part.
                        Object[] pdus = (Object[]) extras.get("pdus");

                        for (int i = 0; i < pdus.length; i++) {
                            SmsMessage sms;
                            // From API 23 the PDU format extra is passed along, as the
                            // one-argument createFromPdu is deprecated there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String format = extras.getString("format");
                                sms = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                            } else {
                                sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            }

                            L.d("SMS_READ", "Originated address " + sms.getOriginatingAddress());

                            // Only message bodies containing "ValreNix" are used. The code is the
                            // text after the first "-", trimmed, and any later "-" pieces are
                            // ignored. For example, "ValreNix code - 123456" splits into "ValreNix
                            // code " and " 123456", which gives "123456".
                            if (sms.getMessageBody().contains("ValreNix")) {
                                String[] smsSplit = sms.getMessageBody().split("-");
                                if (smsSplit.length > 1) {
                                    String otp = smsSplit[1];
                                    code = otp.trim();
                                    // Accepts six or more characters; for 123456 the boxes receive
                                    // 1 to 6. Only the first six characters go into the boxes, but
                                    // VerifyCode gets the whole trimmed string, and non-digits are
                                    // not rejected here.
                                    if (code.length() > (CODE_LENGTH - 1)) {
                                        // Fill the code fields one by one, then verify
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_1.setText(String.format("%s", code.charAt(0)));
                                            }
                                        }, 500);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_2.setText(String.format("%s", code.charAt(1)));
                                            }
                                        }, 700);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_3.setText(String.format("%s", code.charAt(2)));
                                            }
                                        }, 900);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_4.setText(String.format("%s", code.charAt(3)));
                                            }
                                        }, 1100);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_5.setText(String.format("%s", code.charAt(4)));
                                            }
                                        }, 1300);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                code_6.setText(String.format("%s", code.charAt(5)));
                                            }
                                        }, 1500);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                VerifyCode(code);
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
            // With the SMS path available, manual entry waits five seconds to give an incoming
            // code time to arrive; the boxes and button stay disabled until then.
            handler.postDelayed(activateManuelInput, 5000);
        } else {
            L.d("SMS_READ", "PERMISSION NOT OK");
            // post queues the runnable instead of running it now, so the disable call below runs
            // first and this enable takes effect once the message loop reaches it.
            handler.post(activateManuelInput);
        }
        // Both branches rely on this running synchronously, before any queued enable runnable.
        enableDisableFields(false);

        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only that each box has non-blank text; digits are not validated on this
                // path.
                if (isCodeValid()) {
                    VerifyCode(getCode());
                }
            }
        });

        // Each watcher moves focus forward once its box holds non-blank text. Clearing a box does
        // not move focus back, and the sixth box has no watcher.
        code_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().trim().isEmpty()) {
                    code_2.requestFocus();
                }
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
                if (!s.toString().trim().isEmpty()) {
                    code_3.requestFocus();
                }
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
                if (!s.toString().trim().isEmpty()) {
                    code_4.requestFocus();
                }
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
                if (!s.toString().trim().isEmpty()) {
                    code_5.requestFocus();
                }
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
                if (!s.toString().trim().isEmpty()) {
                    code_6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return root;
    }

    /**
     * Toggles all six boxes and the verify button together, so they are never partly enabled.
     */
    private void enableDisableFields(boolean toEnabled) {
        code_1.setEnabled(toEnabled);
        code_2.setEnabled(toEnabled);
        code_3.setEnabled(toEnabled);
        code_4.setEnabled(toEnabled);
        code_5.setEnabled(toEnabled);
        code_6.setEnabled(toEnabled);
        btn_verify.setEnabled(toEnabled);
    }

    /**
     * Shared by both permission branches; it only enables input and never disables it.
     */
    private Runnable activateManuelInput = new Runnable() {
        @Override
        public void run() {
            enableDisableFields(true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The high priority places this receiver ahead of lower-priority receivers of this ordered
        // broadcast.
        filter.setPriority(99999);
        L.d("SMS_READ", "ONRESUME CALLED");
        if (smsReceived != null) {
            L.d("SMS_READ", "smsReceived not null");

            // Registers with a copy of the filter and requires the sender to hold BROADCAST_SMS.
            context.registerReceiver(smsReceived, new IntentFilter(filter), Manifest.permission.BROADCAST_SMS, null);
        } else {
            L.d("SMS_READ", "smsReceived is null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d("SMS_READ", "ONPAUSE CALLED");
        if (smsReceived != null) {
            L.d("SMS_READ", "ONPAUSE smsReceived not null");
            // Pairs with the registration in onResume. Unregistering a receiver that was never
            // registered throws IllegalArgumentException, so both methods use the same null check.
            context.unregisterReceiver(smsReceived);
        } else {
            L.d("SMS_READ", "ONPAUSE smsReceived is null");
        }
    }

    boolean isCodeValid() {
        if (code_1.getEditableText().toString().trim().isEmpty() ||
                code_2.getEditableText().toString().trim().isEmpty() ||
                code_3.getEditableText().toString().trim().isEmpty() ||
                code_4.getEditableText().toString().trim().isEmpty() ||
                code_5.getEditableText().toString().trim().isEmpty() ||
                code_6.getEditableText().toString().trim().isEmpty()) {
            // Reports through L.ts and returns false at the first blank box, so no request is sent
            // with a digit missing.
            L.ts("Code must be six digit");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Joins the six boxes in order without trimming, so boxes 1,2,3,4,5,6 give 123456, and any
     * spaces typed in a box stay in the result.
     */
    String getCode() {
        return code_1.getEditableText().toString() +
                code_2.getEditableText().toString() +
                code_3.getEditableText().toString() +
                code_4.getEditableText().toString() +
                code_5.getEditableText().toString() +
                code_6.getEditableText().toString();
    }

    /**
     * Whole-string match of exactly CODE_LENGTH digits: 123456 passes, while 12345a and 1234567
     * fail.
     */
    boolean isCodeValid(String code) {
        String pattern = "^[0-9]{" + CODE_LENGTH + "}$";
        if (code.matches(pattern)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lazy static singleton: the first call creates the fragment, and later calls return that same
     * object.
     */
    public static SmsVerificationFragment newInstance() {
        if (instance == null) {
            instance = new SmsVerificationFragment();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Locks the button and shows the spinner while the request is in flight; each listener path
     * below restores them.
     */
    private void VerifyCode(final String code) {
        btn_verify.setEnabled(false);
        btn_verify.setText("");
        progressBar.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is {"unique_code": code}, with the code sent as given and no format check.
            jsonObject.put("unique_code", code);
            CustomJSONObject customJSONObject = new CustomJSONObject(Request.Method.POST, UserService.URL_VERIFICATION_CODE, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            L.d("SmsVerification", response.toString());
                            try {
                                JSONObject userJson;
                                // The user may come wrapped in a results object; otherwise the
                                // whole response is parsed as the user.
                                if (response.has("results"))
                                    userJson = response.getJSONObject("results");
                                else userJson = response;
                                L.d("BEFORE", userJson.toString());
                                User user = UserService.signUp(userJson);
                                L.d("AFTER", userJson.toString());

                                if (user != null){
                                    //When user have uncompleted profile setup
                                    pref.setIsSettingUp(true);
                                    // The setup flags are set first and cleared only when a token
                                    // is found below, so a response without a token leaves the app
                                    // marked as still setting up at level 1.
                                    pref.setSettUpLevel(1);
                                    pref.setFreshStartOrLogin(true);
                                    DBHelper.saveUser(user);

                                    //Launch home screen when a token exists
                                    if (pref.getAuthToken() != null && !pref.getAuthToken().trim().isEmpty()){
                                        // A token already stored in preferences takes priority,
                                        // and the response token is then ignored.
                                        GlobalVars.TOKEN = pref.getAuthToken();
                                        pref.setIsSettingUp(false);

                                        Intent intent = new Intent(context, MainActivity.class);
                                        // Clearing the task removes this screen from the back
                                        // stack, so Back cannot return to verification.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                    }else if (user.getAuth_token() != null && !user.getAuth_token().trim().isEmpty()){
                                        // Saves the response token to preferences so it is found
                                        // there later.
                                        GlobalVars.TOKEN = user.getAuth_token();
                                        pref.setAuthToken(user.getAuth_token());
                                        pref.setIsSettingUp(false);
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }else {
                                        // The user was saved but no token came from either source,
                                        // so only a generic snackbar shows and the screen stays
                                        // open.
                                        Snackbar.make(main_sms_verif__layout, getString(R.string.generic_error), Snackbar.LENGTH_LONG).show();
                                    }
                                    L.d("Token", user.getAuth_token() != null ? user.getAuth_token() : " ");
                                }else {
                                    // signUp returned null, and this is shown as a verification
                                    // error.
                                    InformationDialog.newIntance(getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.message_verification_error)).show(getChildFragmentManager(), "info_dialog");
                                }
                            }catch (Exception e){
                                // Showing the dialog can fail, for example when getResources
                                // throws because the fragment is detached; the fallback message
                                // then uses the kept context.
                                try {
                                    InformationDialog.newIntance(getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.message_verification_error)).show(getChildFragmentManager(), "info_dialog");
                                }catch (Exception ex){
                                    L.tl(context.getString(R.string.message_verification_error));
                                }
                            }
                            // Runs after success, a null user and a caught exception alike, so the
                            // button and spinner are always reset once a response is handled.
                            btn_verify.setEnabled(true);
                            btn_verify.setText(R.string.verify);
                            progressBar.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The answer may come after the user left the screen: texts are read through
                    // the views and the kept context, not the detached fragment.
                    btn_verify.setEnabled(true);
                    btn_verify.setText(R.string.verify);
                    try {
                        progressBar.setVisibility(View.GONE);
                        InformationDialog.newIntance(getResources().getString(R.string.app_name),
                                getResources().getString(R.string.message_verification_error)).show(getChildFragmentManager(), "info_dialog");
                    } catch (Exception ex) {
                        L.tl(context.getString(R.string.message_verification_error));
                    }
                }
            });
            requestQueue.add(customJSONObject);
        }catch (JSONException e){
            // Reached only if building the JSON body fails; no request was queued, so the UI is
            // restored here before the dialog shows.
            btn_verify.setEnabled(true);
            btn_verify.setText(getString(R.string.verify));
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
            InformationDialog.newIntance(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.message_verification_error)).show(getChildFragmentManager(), "info_dialog");
        }
    }
}
