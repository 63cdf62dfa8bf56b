// Stand-in for com.hbb20 CountryCodePicker 2.x (not served for support library 28): only the members this app calls.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private String defaultNameCode = "GH";
    private String selectedNameCode;
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setSelectedCountry(defaultNameCode);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
    }

    public void setDefaultCountryUsingNameCode(String nameCode) {
        if (phoneUtil.getSupportedRegions().contains(nameCode)) {
            defaultNameCode = nameCode;
        }
    }

    public void resetToDefaultCountry() {
        setSelectedCountry(defaultNameCode);
    }

    public String getFullNumber() {
        return getSelectedCountryCode() + carrierNumberEditText.getText().toString().replaceAll("\\D", "");
    }

    public String getSelectedCountryNameCode() {
        return selectedNameCode;
    }

    public String getSelectedCountryCode() {
        return String.valueOf(phoneUtil.getCountryCodeForRegion(selectedNameCode));
    }

    private void setSelectedCountry(String nameCode) {
        selectedNameCode = nameCode;
        setText(nameCode + " +" + getSelectedCountryCode());
    }

    /**
     * Lists every region the phone-number library supports, sorted by two-letter code, in a plain
     * dialog; unlike the library's picker dialog, it has no search field and no flags.
     */
    private void showCountryDialog() {
        final List<String> regions = new ArrayList<>(phoneUtil.getSupportedRegions());
        Collections.sort(regions);
        String[] items = new String[regions.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = regions.get(i) + "  " + new Locale("", regions.get(i)).getDisplayCountry()
                    + " +" + phoneUtil.getCountryCodeForRegion(regions.get(i));
        }
        new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelectedCountry(regions.get(which));
            }
        }).show();
    }
}
