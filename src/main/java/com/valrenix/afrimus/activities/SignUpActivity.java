/*
 * Collects a username, a phone number with its country, a password that the error messages call a
 * pin (entered twice) and a birth date, then posts them to the sign-up endpoint through a Volley
 * queue. onCreate binds the views, sets length limits and the default country, and pre-fills the
 * phone field from the device line number when READ_PHONE_STATE is already granted;
 * onRequestPermissionsResult does the same fill once the user grants it. The shared calendar field
 * carries the birth date: onDateSet writes it, valideDateOfBirth checks it and signUpUser sends
 * it. isPhoneNumberValid must succeed before signUpUser runs, because it stores the normalised
 * number the request body reads. A successful response is stored in preferences and the local
 * database before the completion screen replaces this one.
 */
package com.valrenix.afrimus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomEdit;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.custom_views.CustomTextInputEditText;
import com.valrenix.afrimus.custom_views.CustomTextInputLayout;
import com.valrenix.afrimus.fragments.DatePickerSpinnerFragment;
import com.valrenix.afrimus.fragments.InformationDialog;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks and receives the chosen date from DatePickerSpinnerFragment through
 * onDateSet.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, DatePickerSpinnerFragment.DateSetListener {

    ImageView btn_back;
    ScrollView layout_parent;
    ProgressDialog progressDialog;

    private int currentState = 1;
    private static final int INFO_1 = 1;
    private static final int INFO_2 = 2;

    /**
     * Errors for these three fields go on their wrapper layouts, while the phone and date fields
     * show errors on the field itself.
     */
    CustomTextInputEditText userName, password, password_confirm;

    EditText phoneNumber;

    CustomTextInputLayout user_name_wrapper, password_wrapper,
            password_confirm_wrapper;

    CustomButton sign_up_male, sign_up_female;

    Handler handler;

    /**
     * Taken from the shared VolleySingleton in onCreate; signUpUser adds its request here.
     */
    RequestQueue requestQueue;


    VolleySingleton volleySingleton;

    /**
     * Built once in onCreate with today's date and reused by showDateDialog, which rebuilds it
     * only if it is null.
     */
    DatePickerSpinnerFragment datePickerFragment ;

    FragmentManager manager;

    CountryCodePicker countryCodePicker;
    CustomText haveAnAccount;
    private PrefManager pref;

    static String FIELD_REQUIRED = "Field is required";
    /**
     * Used directly as the phone field's error text when libphonenumber rejects the number.
     */
    static String MOBILE_INVALID = "Number is invalid";


    /**
     * Written only by isPhoneNumberValid, and only when the number is valid, in E.164 form; for
     * example a US number typed as 202 555 0123 becomes +12025550123. A failed check leaves the
     * previous value in place.
     */
    String myNumber;

    PhoneNumberUtil phoneUtil;


    CustomText corporate_sign_up;


    /**
     * Reads the device line number into the phone field when the permission check reports a grant.
     * The request code passed here is the one onRequestPermissionsResult matches.
     */
    private void handlePhoneStatePermission() {

        Map<String, Boolean> result =
                CommonFuncs.checkPermission(SignUpActivity.this, Manifest.permission.READ_PHONE_STATE, PHONE_STATE_PERMISSION_REQUEST);
        // The containsKey test keeps get from returning null for an absent key before the value is
        // unboxed.
        if (result.containsKey("PERMISSION_GRANTED") &&
                result.get("PERMISSION_GRANTED")) {
            TelephonyManager mTelephonyMgr;
            try {
                mTelephonyMgr = (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (mTelephonyMgr != null) {
                    String number = mTelephonyMgr.getLine1Number();
                    L.d("start Phone number");
                    // A number is used only if it is non-blank and contains no '?' characters;
                    // otherwise the field is left for the user to type, and any exception from the
                    // telephony service also leaves it unchanged.
                    if (number != null && !number.trim().isEmpty() && !number.contains("?")) {
                        L.d("Phone number", number);
                        phoneNumber.setText(number);
                    }
                    else{
                        L.d("can't find phone number");
                    }
                }
            }
            catch (Exception e){

            }
        }

    }


    /**
     * The lint check is suppressed because getLine1Number runs only after the grant has been
     * confirmed below. Only grantResults[0] is read, which matches the single permission passed in
     * handlePhoneStatePermission.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Check if user grants permission or denies it
        if (requestCode == PHONE_STATE_PERMISSION_REQUEST) {

            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    String number = null;
                    TelephonyManager mTelephonyMgr;

                    try {
                        mTelephonyMgr = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                        if (mTelephonyMgr != null) {
                            // number stays null when the service is missing, so the check below
                            // skips the fill.
                            number = mTelephonyMgr.getLine1Number();
                        }


                        L.d("start Phone number");
                        if (number != null && !number.trim().isEmpty() && !number.contains("?")) {
                            L.d("Phone number", number);
                            phoneNumber.setText(number);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }



    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.signup_layout_1);

        handler = new Handler();

        volleySingleton = VolleySingleton.getInstance();

        requestQueue = volleySingleton.getRequestQueue();

        pref = new PrefManager(this);

        manager = getSupportFragmentManager();

        // Starts at the current date and time; the picker's first date and the year, month and day
        // fields are all read from it below.
        calendar = Calendar.getInstance();


        layout_parent = (ScrollView) findViewById(R.id.layout_parent);

        user_name_wrapper = (CustomTextInputLayout) findViewById(R.id.user_name_wrapper);
        password_wrapper = (CustomTextInputLayout) findViewById(R.id.password_wrapper);
        password_confirm_wrapper = (CustomTextInputLayout) findViewById
                (R.id.password_confirm_wrapper);


        sign_up_male = (CustomButton) findViewById(R.id.sign_up_male);
        sign_up_female = (CustomButton) findViewById(R.id.sign_up_female);


        sign_up_male.setOnClickListener(this);
        sign_up_female.setOnClickListener(this);
        haveAnAccount = (CustomText) findViewById(R.id.have_an_account);
        haveAnAccount.setOnClickListener(this);

        corporate_sign_up = (CustomText) findViewById(R.id.corporate_sign_up);
        corporate_sign_up.setOnClickListener(this);

        btn_back = (ImageView) findViewById(R.id.btn_back);

        btn_back.setOnClickListener(this);


        phoneNumber = (EditText) findViewById(R.id.mobile_no);

        userName = (CustomTextInputEditText) findViewById(R.id.user_name);

        password = (CustomTextInputEditText) findViewById(R.id.password);

        password_confirm = (CustomTextInputEditText) findViewById(R.id.password_confirm);
        dateOfBirth = (CustomEdit) findViewById(R.id.date_of_birth);


        userName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password_confirm.setImeOptions(EditorInfo.IME_ACTION_DONE);


        countryCodePicker = (CountryCodePicker) findViewById(R.id.country);
        // Links the picker to the phone field, so getFullNumber combines the selected calling code
        // with the typed digits.
        countryCodePicker.registerCarrierNumberEditText(phoneNumber);
        phoneUtil = PhoneNumberUtil.getInstance();

        dateOfBirth.setOnClickListener(this);
        // Not focusable, so a tap fires onClick and opens the date picker instead of the keyboard.
        dateOfBirth.setFocusable(false);
        dateOfBirth.setClickable(true);

        // Each watcher reruns its field's validator on every edit, so an error clears as soon as
        // the text becomes acceptable.
        userName.addTextChangedListener(new ConfirmTextWatcher(userName));
        password.addTextChangedListener(new ConfirmTextWatcher(password));
        password_confirm.addTextChangedListener(new ConfirmTextWatcher(password_confirm));

        // Both pin fields share one length limit from resources, so neither can hold more
        // characters than the other.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(getResources().
                getInteger(R.integer.digit_pin_limit));

        password.setFilters(filterArray);
        password_confirm.setFilters(filterArray);


        // A fresh array carries the username limit.
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(getResources().
                getInteger(R.integer.username_limit));

        userName.setFilters(filterArray);
        // Underlines the whole label, from index 0 to its length, so it reads as a link.
        String text = haveAnAccount.getText().toString();
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        haveAnAccount.setText(content);


        SpannableString content1 = new SpannableString(corporate_sign_up.getText().toString());
        content1.setSpan(new UnderlineSpan(), 0, corporate_sign_up.getText().toString().length(), 0);
        corporate_sign_up.setText(content1);


        // Sets the default from CustomApplication.getLocalCountryCode, then resetToDefaultCountry
        // applies it to the current selection.
        countryCodePicker.setDefaultCountryUsingNameCode(CustomApplication.getLocalCountryCode());
        countryCodePicker.resetToDefaultCountry();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_processing);
        progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while a request is in flight; both
        // response listeners dismiss it.
        progressDialog.setCancelable(false);


        datePickerFragment = DatePickerSpinnerFragment.newInstance(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // Starts as today's date and is later replaced by each date onDateSet accepts;
        // showDateDialog reopens the picker at it.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Clears the hour, minute, second and millisecond fields, as valideDateOfBirth does on its
        // own comparison calendar.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Runs last because it may write into phoneNumber, which is bound above.
        handlePhoneStatePermission();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.btn_back:
                finish();
                break;

            // When the login screen started this one with the FROM_LOGIN extra, finishing returns
            // to it instead of stacking a second login screen.
            case R.id.have_an_account:
                if(getIntent()!= null && getIntent().hasExtra("FROM_LOGIN")){
                    finish();
                }else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;

            case R.id.corporate_sign_up:

                // Opens ViewLinkActivity with a fixed sign-up address passed under the "URL" key.
                Intent viewLinkIntent = new Intent(this, ViewLinkActivity.class);
                viewLinkIntent.putExtra("URL","https://signup.example/users/signup/");
                startActivity(viewLinkIntent);

                break;


            // The two buttons differ only in the gender code sent, "M" or "F". The full validation
            // also fills myNumber, which signUpUser needs.
            case R.id.sign_up_male:
                if (isAllFieldValid()) {
                    signUpUser("M");
                }
                break;

            case R.id.sign_up_female:
                if (isAllFieldValid())
                    signUpUser("F");
                break;



            case R.id.date_of_birth:
                showDateDialog();
                break;
        }
    }


    /**
     * Null or whitespace-only text counts as empty; for example "   " is empty.
     */
    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }


    /**
     * Parses the picker's full number using the selected country code as the default region and
     * asks libphonenumber whether it is a valid number. A NumberParseException, for example from
     * text too short to be a number, yields false.
     */
    private boolean isPhoneNumberValid() {

        boolean isValid = false;

        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(countryCodePicker.getFullNumber(),
                    countryCodePicker.getSelectedCountryNameCode());


            isValid = phoneUtil.isValidNumber(numberProto);

            if (isValid) {
                myNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }

        } catch (NumberParseException e) {
            isValid = false;
        }
        return isValid;

    }


    /**
     * Checks the username, the phone's presence and validity, the pin, its confirmation, the
     * date's presence and its range, in that order, and stops at the first failure, so only one
     * new error appears per tap.
     */
    private boolean isAllFieldValid() {

        L.d("IN_ALL_FIELD");

        if (isEmpty(userName.getText().toString())) {
            userName.setError(getResources().getString(R.string.field_required));
            return false;
        }


        if (isEmpty(phoneNumber.getText().toString())) {
            phoneNumber.setError(getResources().getString(R.string.field_required));
            return false;
        }

        if (isEmpty(phoneNumber.getText().toString())) {
            phoneNumber.setError(getResources().getString(R.string.field_required));
            return false;
        }


        if (!isPhoneNumberValid()) {
            phoneNumber.setError(MOBILE_INVALID);
            return false;
        }

        if (!validatePassword()) {
            return false;
        }


        if (!validatePasswordConfirm()) {
            return false;
        }

        // The field is not editable, so empty text means no date has been accepted through
        // onDateSet yet.
        if (isEmpty(dateOfBirth.getText().toString())) {
            dateOfBirth.setError(getResources().getString(R.string.field_required));
            return false;
        }

        if (!valideDateOfBirth()) {
            dateOfBirth.setError(getResources().getString(R.string.dob_incorrect));
            return false;
        }


        return true;

    }

    /**
     * Runs the same checks as isAllFieldValid except the birth date, using validateUsername so the
     * username error goes on its wrapper and focus moves to the field.
     */
    private boolean validStepOne() {

        if (!validateUsername()) {
            return false;
        }

        if (isEmpty(phoneNumber.getText().toString())) {
            phoneNumber.setError(getResources().getString(R.string.field_required));
            return false;
        }

        if (!isPhoneNumberValid()) {
            phoneNumber.setError(MOBILE_INVALID);
            return false;
        }

        if (!validatePassword()) {
            return false;
        }

        if (!validatePasswordConfirm()) {
            return false;
        }


        return true;
    }

    /**
     * Builds the JSON body from the fields, with myNumber set by the earlier isPhoneNumberValid
     * call and the birthday taken from calendar through CommonFuncs.formatDateToServer, then
     * queues a POST to UserService.URL_SIGN_UP.
     */
    private void signUpUser(final String gender) {

        JSONObject jsonParams = new JSONObject();

        try {

            jsonParams.put("phone_number", myNumber);
            jsonParams.put("is_android", true);
            jsonParams.put("username", userName.getText().toString());
            jsonParams.put("password", password.getText().toString());
            jsonParams.put("gender", gender);
            jsonParams.put("birthday", CommonFuncs.formatDateToServer(calendar.getTime()));

            // country_code is always sent with a leading plus: a picker value of "27" goes out as
            // "+27", and "+27" is passed unchanged.
            if (countryCodePicker != null && countryCodePicker.getSelectedCountryCode() != null) {
                jsonParams.put("country_code",
                        countryCodePicker.getSelectedCountryCode().contains("+") ?
                                countryCodePicker.getSelectedCountryCode()
                                : String.format("+%s",countryCodePicker.getSelectedCountryCode()));
            }
            // Shown before the request is queued; each response path dismisses it.
            progressDialog.show();

            CustomJSONObject jsObjRequest = new CustomJSONObject
                    (Request.Method.POST,
                            UserService.URL_SIGN_UP,
                            jsonParams,

                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    L.d("SignUp Response", response.toString());

                                    try {
                                        // The user is parsed from the "results" object; a response
                                        // without it throws a JSONException, which is handled
                                        // below.
                                        User user = UserService.signUp(response.getJSONObject("results"));
                                        L.d("SIGNUP", response.toString());
                                        if (user != null) {

                                            // The setting-up flag, the auth token and setup level
                                            // 0 are stored in preferences before the user is saved
                                            // to the database.
                                            pref.setIsSettingUp(true);

                                            pref.setAuthToken(user.getAuth_token());
                                            pref.setSettUpLevel(0);

                                            DBHelper.saveUser(user);

                                            // Reads the saved user back; only whether its first
                                            // name is null is passed to L.d, and nothing below
                                            // depends on it.
                                            User user_new = DBHelper.getUser();
                                            if(user_new != null ){
                                                String first_name =  user_new.getFirst_name()== null ?
                                                        "is null" : "is not null";

                                                L.d("SIGNUP", "First name is"+ first_name);
                                            }else{

                                                L.d("SIGNUP", "User didn't save");
                                            }

                                             pref.createLogin(user.getFirst_name(), user.getPhone_number(),"", user.getGender(), " " , user.getAuth_token());


                                            Intent intent = new Intent(SignUpActivity.this,
                                                    CompleteSignUpActivity.class);
                                            // These flags clear the task so the completion screen
                                            // starts a fresh stack; finish also removes this
                                            // screen.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                            startActivity(intent);
                                            finish();
                                            // dismiss this activity after sign up
                                        } else {
                                            // A response that parses but yields no user shows the
                                            // generic sign-up error. commitAllowingStateLoss lets
                                            // the dialog be added even if the activity state has
                                            // already been saved.
                                            okDialog = InformationDialog.newIntance(
                                                    getResources().getString(R.string.app_name),
                                                    getResources().getString(R.string.error_signup_message));


                                            getSupportFragmentManager().beginTransaction().add(okDialog, "info_dialog").commitAllowingStateLoss();
                                        }
                                    } catch (JSONException e) {

                                        // When "results" is missing, the server's "details" text
                                        // is shown if present; with neither, no dialog appears and
                                        // only the progress dialog is dismissed.
                                        if (response.has("details")) {

                                            try{

                                                okDialog = InformationDialog.newIntance(
                                                        getResources().getString(R.string.app_name),
                                                        response.getString("details"));


                                                getSupportFragmentManager().beginTransaction().add(okDialog, "info_dialog").commitAllowingStateLoss();


                                            } catch (JSONException e1) {
                                                okDialog = InformationDialog.newIntance(
                                                        getResources().getString(R.string.app_name),
                                                        getResources().getString(R.string.error_signup_message));


                                                getSupportFragmentManager().beginTransaction().add(okDialog, "info_dialog").commitAllowingStateLoss();
                                            }



                                        }

                                    }


                                    // Runs after every branch above, including the success branch
                                    // that has already called finish.
                                    progressDialog.dismiss();

                                }
                            },


                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    // Dismissed first so the error dialog is not shown underneath
                                    // it.
                                    progressDialog.dismiss();


                                    // The answer may come after the screen was left or its state saved: the
                                    // dialog then waits for the user's return, or goes with the screen.
                                    okDialog = InformationDialog.newIntance(
                                            getResources().getString(R.string.app_name),
                                            VolleyErrorHelper.getMessage(error, SignUpActivity.this));


                                    getSupportFragmentManager().beginTransaction().add(okDialog, "info_dialog").commitAllowingStateLoss();
                                }
                            });

            // Volley delivers both listeners on the main thread, so they can touch the views and
            // fragment manager directly.
            requestQueue.add(jsObjRequest);

        } catch (JSONException e) {
            // Reached only if building the body fails; because this runs inside the click, the
            // dialog is shown with show() rather than a state-loss commit.
            okDialog = InformationDialog.newIntance(
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.generic_error));


            okDialog.show(getSupportFragmentManager(), "info_dialog");


        }


    }

    /**
     * Holds the most recent information dialog, replaced each time one is created, so onDestroy
     * can dismiss it.
     */
    DialogFragment okDialog;

    CustomEdit dateOfBirth;

    /**
     * Shared by handlePhoneStatePermission and onRequestPermissionsResult so the callback can
     * recognise its own request.
     */
    private static final int PHONE_STATE_PERMISSION_REQUEST = 1011;

    /**
     * Last accepted birth date with the month zero-based as in Calendar; showDateDialog passes
     * these to the picker so it reopens where the user left it.
     */
    int month;
    int day;
    int year;

    /**
     * Birth date sent to the server; onDateSet updates its year, month and date fields.
     */
    Calendar calendar;


    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed so none stays attached to a window that is going away;
        // dismissAllowingStateLoss works even after state has been saved.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (okDialog != null) {
            okDialog.dismissAllowingStateLoss();
        }
        super.onDestroy();
    }

    /*
    Request focus and show soft keyboard automatically
     */
    private void requestFocus(View view) {
        // The keyboard mode is changed only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {

        // Hides the keyboard and clears focus from any text field before the date is applied.
        View view = this.getCurrentFocus();
        if (view != null && view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            view.clearFocus();
        }

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, dayOfMonth);

        // A date after the current moment ends here, leaving the field text and the year, month
        // and day fields unchanged; for example picking tomorrow makes the difference negative.
        if ((new Date().getTime() - calendar.getTimeInMillis()) <= 0) {
            return;
        }


        this.year = year;
        this.month = month;
        this.day = dayOfMonth;

        L.d("DATE_MONTH", "" + month);
        L.d("DATE_YEAR", "" + year);
        L.d("DATE_DAY", "" + dayOfMonth);
        L.d("DATE_MONTH_CALENDAR", CommonFuncs.formatDateToServer(calendar.getTime()));

        // The field shows the CommonFuncs.formatDate form, while the request uses
        // formatDateToServer on the same calendar.
        dateOfBirth.setText(CommonFuncs.formatDate(calendar.getTime()));


    }

    /**
     * Hides the keyboard, then shows the shared picker only if it is not already visible, so a
     * double tap does not add it twice.
     */
    private void showDateDialog() {


        View view = this.getCurrentFocus();
        if (view != null && view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }


        if (datePickerFragment == null) {
            datePickerFragment = DatePickerSpinnerFragment.newInstance(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
        }


        if (!datePickerFragment.isVisible()) {

            datePickerFragment.show(manager, "datePicker");
            // Runs the show transaction at once so the fragment is attached before setDate
            // restores the last accepted date, which is today until the user picks one.
            manager.executePendingTransactions();
            datePickerFragment.setDate(year, month, day);
        }


    }

    /**
     * Whitespace-only text counts as empty, but the raw text, spaces included, is what gets
     * compared and sent. setErrorEnabled(false) removes both the message and the space reserved
     * for it.
     */
    private boolean validatePassword() {
        if (password.getText().toString().trim().isEmpty()) {
            password_wrapper.setError(getResources().getString(R.string.empty_field, "pin"));
            requestFocus(password);
            return false;
        } else {

            password_wrapper.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Fails on an empty confirmation first, then on any exact, untrimmed difference from the pin;
     * "1234" against "1234 " does not match. Each failure moves focus to the confirmation field.
     */
    private boolean validatePasswordConfirm() {

        if (password_confirm.getText().toString().trim().isEmpty()) {
            password_confirm_wrapper.setError(getResources().
                    getString(R.string.empty_field1));
            requestFocus(password_confirm);
            return false;
        } else if (!password.getText().toString().equals(
                password_confirm.getText().toString())) {

            password_confirm_wrapper.setError(
                    getResources().getString(R.string.pin_not_match));

            requestFocus(password_confirm);

            return false;
        } else {

            password_confirm_wrapper.setErrorEnabled(false);


        }

        return true;
    }

    /**
     * Rejects a blank username with an error on its wrapper and moves focus to the field;
     * otherwise clears the wrapper error.
     */
    private boolean validateUsername() {

        if (userName.getText().toString().trim().isEmpty()) {
            user_name_wrapper.setError(getResources().getString(R.string.empty_field, "username"));

            requestFocus(userName);

            return false;
        } else {

            user_name_wrapper.setErrorEnabled(false);

        }

        return true;
    }


    /**
     * Builds a comparison calendar from now with the same time fields cleared, and rejects a birth
     * calendar that falls after it; an equal one passes.
     */
    private boolean valideDateOfBirth() {

        Calendar calendarCompare = Calendar.getInstance();
        calendarCompare.set(Calendar.HOUR, 0);
        calendarCompare.set(Calendar.MINUTE, 0);
        calendarCompare.set(Calendar.SECOND, 0);
        calendarCompare.set(Calendar.MILLISECOND, 0);

        if (calendarCompare.before(calendar)) {
            dateOfBirth.setError(getResources().getString(R.string.dob_incorrect));
            return false;
        }

        return true;
    }

    /**
     * One watcher is attached to each validated field and chooses the validator by that field's
     * id. Because the validators request focus on failure, clearing a field keeps focus and the
     * keyboard on it.
     */
    private class ConfirmTextWatcher implements TextWatcher {

        private View view;



        private ConfirmTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {


                case R.id.user_name:

                    validateUsername();
                    break;


                case R.id.password:
                    validatePassword();
                    break;


                case R.id.password_confirm:
                    validatePasswordConfirm();
                    break;

            }

        }
    }

}
