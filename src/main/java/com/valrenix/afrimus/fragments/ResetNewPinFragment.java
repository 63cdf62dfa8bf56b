/*
 * Sets a new PIN for the phone number passed to newInstance. The user types the PIN twice; both
 * fields are checked as they change and again on click, and a valid pair is POSTed with the number
 * to the change-password endpoint. A blocking progress dialog covers the request: success sends a
 * local "PIN_RESET" broadcast and failure shows an error toast, and both close the dialog. The
 * validators set or clear the error on each wrapping input layout and move focus to the field at
 * fault.
 */
package com.valrenix.afrimus.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomTextInputEditText;
import com.valrenix.afrimus.custom_views.CustomTextInputLayout;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetNewPinFragment extends Fragment implements View.OnClickListener {
    private String TAG = "ResetNewPinFragment";
    Context context;
    String phoneNumber;

    CustomTextInputEditText password;
    CustomTextInputEditText password_confirm;
    CustomButton reset_pin;
    CustomTextInputLayout password_wrapper;
    CustomTextInputLayout password_confirm_wrapper;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    /**
     * Built once in initialize and reused for every attempt; onDestroyView dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Stores the number under "RESET_PHONE_NUMBER", which onCreate reads back, so the fragment
     * must be created through here.
     */
    public static ResetNewPinFragment newInstance(String phoneNumber){
        ResetNewPinFragment instance = new ResetNewPinFragment();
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
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_new_pin, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize(view);
    }
    void initialize(View view){
        reset_pin = (CustomButton) view.findViewById(R.id.reset_pin);
        password_wrapper = (CustomTextInputLayout) view.findViewById(R.id.password_wrapper);
        password_confirm_wrapper = (CustomTextInputLayout) view.findViewById(R.id.password_confirm_wrapper);
        password = (CustomTextInputEditText) view.findViewById(R.id.password);
        password_confirm = (CustomTextInputEditText) view.findViewById(R.id.password_confirm);

        // The first field's keyboard action moves on to the confirm field and the second's
        // finishes input; neither action submits the form.
        password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password_confirm.setImeOptions(EditorInfo.IME_ACTION_DONE);

        password.addTextChangedListener(new ConfirmTextWatcher(password));
        password_confirm.addTextChangedListener(new ConfirmTextWatcher(password_confirm));
        // One LengthFilter, sized by the digit_pin_limit resource, is shared by both fields, so
        // characters past that length are dropped whether typed or pasted.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.digit_pin_limit));
        password.setFilters(FilterArray);
        password_confirm.setFilters(FilterArray);
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.dialog_processing);
        progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
        progressDialog.setIndeterminate(true);
        // Not cancellable, so the dialog closes only through the success, error or JSON failure
        // paths in resetPin, or with the view.
        progressDialog.setCancelable(false);
        reset_pin.setOnClickListener(this);
    }
    /**
     * Runs the two checks in order and stops at the first failure, so while the PIN is empty the
     * confirm field's error is not refreshed.
     */
    private boolean isValide(){
        if(!validatePassword()){
            return false;
        }
        if(!validatePasswordConfirm()){
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.reset_pin:
                if(isValide()){
                    resetPin();
                }
                break;
        }
    }
    /**
     * Shows the dialog first; the success, error and JSON-failure paths each dismiss it. The PIN
     * is sent untrimmed, because the checks trim only to test for emptiness: " 1234" passes and is
     * sent with its space.
     */
    private void resetPin(){
        progressDialog.show();
        JSONObject params = new JSONObject();
        try{
            params.put("phone_number", phoneNumber);
            params.put("password", password.getText().toString());
            CustomJSONObject request = new CustomJSONObject(Request.Method.POST, UserService.URL_CHANGE_PASSWORD, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d(TAG, response.toString());
                    Intent intent = new Intent("PIN_RESET");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    progressDialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Read through the kept context: the user may have left the screen by now.
                    L.tl(context.getString(R.string.unable_to_reset_password));
                    progressDialog.dismiss();
                }
            });
            requestQueue.add(request);
        }catch (JSONException e){
            progressDialog.dismiss();
            L.tl(getResources().getString(R.string.unable_to_reset_password));
        }
    }


    /**
     * When the field is empty after trimming, it sets the "pin" empty-field error and moves focus
     * here; otherwise setErrorEnabled(false) removes the error row entirely.
     */
    private boolean validatePassword() {
        if (password.getText().toString().trim().isEmpty()) {
            password_wrapper.setError(getResources().getString(R.string.empty_field, "pin"));
            requestFocus( password);
            return false;
        } else {
            password_wrapper.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * Emptiness is tested first, then an exact, untrimmed comparison with the PIN, so "1234"
     * against "1234 " is a mismatch; both failures set an error and focus this field.
     */
    private boolean validatePasswordConfirm() {
        if (password_confirm.getText().toString().trim().isEmpty()) {
            password_confirm_wrapper.setError(getResources().getString(R.string.empty_field1) );
            requestFocus(password_confirm);
            return false;
        } else {
            if(!password.getText().toString().equals(password_confirm.getText().toString())){
                password_confirm_wrapper.setError(getResources().getString(R.string.pin_not_match));
                requestFocus(password_confirm);
                return false;
            }else{
                password_confirm_wrapper.setErrorEnabled(false);
            }
        }
        return true;
    }
    /**
     * Forces the soft keyboard visible only when the field actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * The dialog goes with the view, so an answer that comes after the user left finds it closed
     * rather than detached from its window.
     */
    @Override
    public void onDestroyView() {
        progressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Re-validates, after each edit, the field it was built for, chosen by view id. Editing the
     * PIN re-checks only the PIN, so a mismatch error on the confirm field stays until that field
     * changes or the button is pressed.
     */
    private class ConfirmTextWatcher implements TextWatcher {
        private View view;
        private ConfirmTextWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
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
