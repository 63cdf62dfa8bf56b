/*
 * Signs a user in with a phone number and PIN, or starts a PIN reset for the number.
 * isPhoneNumberValid parses the picker's full number against the selected country and, when it is
 * valid, stores it in E.164 form in myNumber. login and resetPassword send myNumber, so validation
 * must run before either request. A successful login stores the user in the database and in
 * preferences, fetches an avatar through Volley's ImageLoader, and has SaveImageToDisk write it to
 * internal storage before opening MainActivity on a cleared task.
 */
package com.valrenix.afrimus.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.MainActivity;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.fragments.InformationDialog;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements OnClickListener {
	ImageView btn_back;
    CountryCodePicker countryCodePicker;
	/**
	 * These error texts are set on the fields; the Snackbar messages come from string resources
	 * instead.
	 */
	static String FIELD_REQUIRED = "Field is required";
	static String MOBILE_INVALID = "Number is invalid";
	EditText password, phoneNumber;
	CustomText dont_have_account, forgot_pin;
	CustomButton log_in;
	PhoneNumberUtil phoneUtil;
	/**
	 * The number in E.164 form. It is set only by isPhoneNumberValid for a valid number and
	 * otherwise keeps its earlier value.
	 */
	String myNumber;
	private PrefManager pref;
	ProgressDialog progressDialog;
	RequestQueue requestQueue;
	VolleySingleton volleySingleton;
	ImageLoader imageLoader;
	LinearLayout login_parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Puts the shared token back to its default each time this screen is created.
		GlobalVars.TOKEN = GlobalVars.DEFAULT_TOKEN;
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login_layout);

		volleySingleton = VolleySingleton.getInstance();
		requestQueue = volleySingleton.getRequestQueue();
		imageLoader = volleySingleton.getImageLoader();
		pref = new PrefManager(this);
		login_parent = findViewById(R.id.login_parent);
		password = findViewById(R.id.password);
		phoneNumber = findViewById(R.id.mobile_no);
		log_in = findViewById(R.id.log_in);
		btn_back = findViewById(R.id.btn_back);
		dont_have_account = findViewById(R.id.dont_have_account);
		forgot_pin = findViewById(R.id.forgot_pin);
		countryCodePicker = findViewById(R.id.country);

		log_in.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		forgot_pin.setOnClickListener(this);
		dont_have_account.setOnClickListener(this);
		InputFilter[] FilterArray = new InputFilter[1];
		// Caps the PIN length at the digit_pin_limit integer resource; the lower bound of 4 is
		// checked in isAllFieldValid.
		FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.digit_pin_limit));
		password.setFilters(FilterArray);
		password.setImeOptions(EditorInfo.IME_ACTION_DONE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_processing);
		progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
		progressDialog.setIndeterminate(true);
		// The dialog can't be cancelled, so it blocks the screen until a request callback
		// dismisses it.
		progressDialog.setCancelable(false);

		// Links the number field to the picker so getFullNumber can join the selected country code
		// with the typed digits. The default country comes from the application, and the reset
		// applies it.
		countryCodePicker.registerCarrierNumberEditText(phoneNumber);
		countryCodePicker.setDefaultCountryUsingNameCode(CustomApplication.getLocalCountryCode());
		countryCodePicker.resetToDefaultCountry();

		String str = dont_have_account.getText().toString();
		SpannableString spanString = new SpannableString(str);
		UnderlineSpan underlineSpan = new UnderlineSpan();
		spanString.setSpan(underlineSpan, 0, str.length(), 0);
		dont_have_account.setText(spanString);
		phoneUtil = PhoneNumberUtil.getInstance();
		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("HIDE_BACK_IMAGE")) {
			btn_back.setVisibility(View.GONE);
		}

	}


	/**
	 * Returns true for null, empty or whitespace-only text.
	 */
	private boolean isEmpty(String s) {

		return s == null || s.trim().isEmpty();
	}

	/**
	 * Parsing with the selected country's name code as the region lets a number typed without a
	 * plus sign be read for that country. A parse failure counts as invalid. myNumber is written
	 * only on success, in E.164 form: a plus sign, the country code and the national digits, with
	 * no spaces.
	 */
	private boolean isPhoneNumberValid() {

		try {
			Phonenumber.PhoneNumber phNumber = phoneUtil.parse(countryCodePicker.getFullNumber(),
					countryCodePicker.getSelectedCountryNameCode());
			boolean isValid = phoneUtil.isValidNumber(phNumber);
			if (isValid) {
				myNumber = phoneUtil.format(phNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
			}

			return isValid;
		} catch (NumberParseException e) {
			return false;
		}

	}


	/**
	 * The checks run in order and stop at the first failure: PIN empty, PIN under 4 characters,
	 * number empty, number invalid. Only the PIN checks also show a Snackbar, and the short-PIN
	 * case reuses the empty-field message. Passing every check leaves myNumber set.
	 */
	private boolean isAllFieldValid() {
		if (isEmpty(password.getText().toString())) {
			password.setError(FIELD_REQUIRED);
			Snackbar.make(login_parent, getString(R.string.empty_field, "PIN"), Snackbar.LENGTH_LONG).show();
			return false;
		}
		if (password.getText().toString().length() < 4) {
			password.setError(getString(R.string.empty_field, "PIN"));
			Snackbar.make(login_parent, getString(R.string.empty_field, "PIN"), Snackbar.LENGTH_LONG).show();
			return false;
		}
		if (isEmpty(phoneNumber.getText().toString())) {
			phoneNumber.setError(FIELD_REQUIRED);
			return false;
		}
		if (!isPhoneNumberValid()) {
			phoneNumber.setError(MOBILE_INVALID);
			return false;
		}

		return true;
	}

	/**
	 * Posts phone_number and the PIN as JSON to the login URL. Only a response whose status is
	 * success and whose results parse into a User leads on; every other answer ends in the login
	 * error dialog.
	 */
	private void login() {
		JSONObject object = new JSONObject();
		try {
			object.put("phone_number", myNumber);
			object.put("password", password.getText().toString());

			progressDialog.show();
			CustomJSONObject request = new CustomJSONObject(Request.Method.POST, UserService.URL_LOGIN, object, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					User user;

					try {
						if (response.has("status")) {
							String status = response.getString("status");
							if (status.equals("success")) {
								// UserService.signUp builds the User from the results object; a
								// null result takes the error branch below.
								user = UserService.signUp(response.getJSONObject("results"));

								L.d("User is ", user == null ? "null" : " not null");
								if (user != null) {
									DBHelper.saveUser(user);
									// The profile and auth token are stored in preferences before
									// the avatar fetch, so they are saved whatever happens to the
									// image.
									pref.createLogin(user.getFirst_name(), user.getPhone_number(), user.getBirthday(), user.getGender(), user.getLocation(), user.getAuth_token());
									// Fall back to the full avatar when no thumbnail is available
									String thumbUrl = user.getAvatar_thumb();
									if (thumbUrl == null || thumbUrl.trim().isEmpty()) {
										thumbUrl = user.getAvatar();
									}
									pref.setFreshStartOrLogin(true);
									// With any avatar URL, going to MainActivity is left to
									// SaveImageToDisk.onPostExecute, also when the fetch fails.
									if (thumbUrl != null && !thumbUrl.trim().isEmpty()) {
										imageLoader.get(thumbUrl, new ImageLoader.ImageListener() {
											@Override
											public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
												L.d("Image loaded", response.getRequestUrl());
												// Volley's ImageLoader can call here first with a
												// null bitmap when the image isn't cached yet, then
												// again once it arrives. Only a call that carries a
												// bitmap starts the save.
												if (response.getBitmap() != null) {
													SaveImageToDisk saveImageToDisk = new SaveImageToDisk();
													saveImageToDisk.execute(response.getBitmap());
												}
											}

											@Override
											public void onErrorResponse(VolleyError error) {
												// No avatar to save: go on as after a save.
												new SaveImageToDisk().onPostExecute(null);
											}
										});
									} else {
										progressDialog.dismiss();
										Intent intent = new Intent(LoginActivity.this, MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
										finish();
									}
								} else {
									progressDialog.dismiss();
									InformationDialog.newIntance(getResources().getString(R.string.app_name), getResources().getString(R.string.error_login_message)).show(getSupportFragmentManager(), "info_dialog");
								}

								// Skips the fallback error dialog below once the success status
								// has been handled.
								return;
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Any other status, none, or an answer that can't be read shows the login error.
					progressDialog.dismiss();
					InformationDialog.newIntance(getResources().getString(R.string.app_name), getResources().getString(R.string.error_login_message)).show(getSupportFragmentManager(), "info_dialog");

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Any exception while showing the error dialog is swallowed; the progress
					// dialog has already been dismissed by then.
					try {
						progressDialog.dismiss();
						String message = VolleyErrorHelper.getMessage(error, LoginActivity.this);
						InformationDialog.newIntance(getResources().getString(R.string.app_name), message).show(getSupportFragmentManager(), "info_dialog");
					} catch (Exception e) {

					}
				}
			});

			requestQueue.add(request);

		} catch (JSONException e) {
            	// Reached only if building the JSON fails, which happens before the progress
            	// dialog is shown, so there is nothing to dismiss.
            	InformationDialog.newIntance(getResources().getString(R.string.app_name), getResources().getString(R.string.error_login_message)).show(getSupportFragmentManager(), "info_dialog");
		}

	}

	/**
	 * Posts only myNumber to the reset URL. Any successful response, whatever it contains, opens
	 * ResetPinActivity with the number under RESET_PHONE_NUMBER. An error passes the error message
	 * to L.tl and dismisses the dialog.
	 */
	private void resetPassword() {
		JSONObject object = new JSONObject();
		try {
			object.put("phone_number", myNumber);

			L.d("OBJECT", object.toString());
			progressDialog.show();

			CustomJSONObject request = new CustomJSONObject(Request.Method.POST, UserService.URL_RESET_PASSWORD, object, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					progressDialog.dismiss();
					Intent intent = new Intent(LoginActivity.this, ResetPinActivity.class);
					intent.putExtra("RESET_PHONE_NUMBER", myNumber);
					startActivity(intent);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					L.tl(VolleyErrorHelper.getMessage(error, LoginActivity.this));
					progressDialog.dismiss();
				}
			});

			requestQueue.add(request);

		} catch (JSONException e) {
			L.tl(VolleyErrorHelper.getMessage(getResources().getString(R.string.generic_error), this));
			progressDialog.dismiss();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {


			// Validation runs first because it sets myNumber, which login sends.
			case R.id.log_in:
				if (!isAllFieldValid()) {
					return;
				}

				login();


				// Logs right after the request is queued, not after its answer arrives.
				L.d("starting confirm", "complete signup");

				break;

			case R.id.dont_have_account:

				Intent intent = new Intent(this, SignUpActivity.class);
                intent.putExtra("FROM_LOGIN",true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.btn_back:
				finish();
				break;

			case R.id.forgot_pin:

				// A reset doesn't need the PIN, so only the phone checks run; they also set
				// myNumber for resetPassword.
				if (isEmpty(phoneNumber.getText().toString())) {
					phoneNumber.setError(FIELD_REQUIRED);
                    L.snackL(login_parent, getString(R.string.phone_number_required));
                    return;
				}

				if (!isPhoneNumberValid()) {
					phoneNumber.setError(MOBILE_INVALID);
					L.snackL(login_parent, getString(R.string.phone_number_incorrect));
					return;
				}

				resetPassword();
				break;

		}

	}


	/**
	 * Writes the avatar bitmap to app storage off the main thread and records its URI on the
	 * stored user; onPostExecute then leaves for MainActivity. The image error path calls
	 * onPostExecute directly with null to reach the same exit without saving.
	 */
	private class SaveImageToDisk extends AsyncTask<Bitmap, Integer, Uri> {
		@Override
		protected Uri doInBackground(Bitmap... params) {

			FileOutputStream fos = null;
			Uri imageUri = null;
			try {
				String fileName = String.valueOf(System.nanoTime());
				// A nanoTime name gives each save its own file in getFilesDir rather than
				// overwriting an earlier avatar.
				File mypath = new File(getFilesDir(), fileName + ".png");
				fos = new FileOutputStream(mypath);

				// Use the compress method on the BitMap object to write image to the OutputStream
				params[0].compress(Bitmap.CompressFormat.PNG, 100, fos);
				// If opening, writing or the database step throws, the exception is printed and
				// whatever URI was reached is returned, which is null if the file was never
				// written.
				imageUri = Uri.fromFile(mypath);
				// The stored user is reloaded and saved again with the file URI, so the database
				// record gains the avatar path.
				User user = DBHelper.getUser();
				if (user != null) {
					user.setAvatarUri(imageUri.toString());
					DBHelper.saveUser(user);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// The stream is closed in every case, and a failing close is ignored.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			return imageUri;
		}

		@Override
		protected void onPostExecute(Uri s) {
			// The dialog may already be gone, so it is dismissed only while still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			// These flags start MainActivity in a fresh task, clearing this screen and anything
			// under it.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
}
