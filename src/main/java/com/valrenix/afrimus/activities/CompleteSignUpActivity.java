/*
 * Hosts the steps of completing sign-up and tracks the current step as an int position from 0 (SMS
 * verification) to 5 (contacts). The starting position comes from saved state, then from a MOVE_TO
 * intent extra, and otherwise is step 0; onStart shows that step's fragment. hideShowButton
 * matches the title, the toolbar Prev button and the Next and search menu items to a position, so
 * it needs the menu items that onCreateOptionsMenu looks up. Steps report a new position through
 * onChanged, and pressing Next at a position above 5 ends setup and opens MainActivity.
 */
package com.valrenix.afrimus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrenix.afrimus.MainActivity;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.fragments.SmsVerificationFragment;
import com.valrenix.afrimus.interfaces.OnFragmentChangeRequest;
import com.valrenix.afrimus.models.User;

public class CompleteSignUpActivity extends AppCompatActivity implements View.OnClickListener, OnFragmentChangeRequest {


    /**
     * Step positions. The numbers are also indexes into the complete_titles string array, and the
     * navigation code compares them with < and >, so their order matters.
     */
    private static final int FRAG_SMS_VERIFICATION = 0;
    private static final int FRAG_UPDATE_PROFILE = 1;
    private static final int FRAG_POLL_SURVEY = 2;
    private static final int FRAG_INTEREST = 3;
    private static final int FRAG_FAVORITE_BRAND = 4;
    private static final int FRAG_CONTACT = 5;
    SmsVerificationFragment smsFragment;
    ImageButton buttonPrev;
    FragmentManager manager;
    MenuItem buttonNext;
    MenuItem searchItem;
    TextView completeTitle;
    Toolbar toolbar;
    String[] titleArray;
    /**
     * The current step. It survives recreation under the CURRENT_FRAG key and is changed only in
     * onCreate, onClick and onChanged.
     */
    private int currentFragmentPosition;
    private PrefManager pref;
    SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_signup_layout);

        buttonPrev = (ImageButton) findViewById(R.id.buttonPrev);
        completeTitle = (TextView) findViewById(R.id.comp_title);
        buttonPrev.setOnClickListener(this);

        pref = new PrefManager(this);

        titleArray = getResources().getStringArray(R.array.complete_titles);

        manager = getSupportFragmentManager();

        // Saved state takes priority over the launch intent, so a recreated screen stays on the
        // step it was showing instead of going back to MOVE_TO.
        if (savedInstanceState != null) {
            currentFragmentPosition = savedInstanceState.getInt("CURRENT_FRAG", FRAG_SMS_VERIFICATION);
        } else {
            Intent i = getIntent();
            if (i.hasExtra("MOVE_TO")) {
                currentFragmentPosition = getIntent().getIntExtra("MOVE_TO", FRAG_SMS_VERIFICATION);
            } else {
                currentFragmentPosition = FRAG_SMS_VERIFICATION;
            }
        }

        toolbar = (Toolbar) findViewById(R.id.comp_toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other activities, so the current step's
        // fragment is shown again each time.
        showFragment(currentFragmentPosition);
    }

    /**
     * Reads buttonNext and searchItem, so it may only run after onCreateOptionsMenu has assigned
     * them. The title from the array is set first when the position is a valid index into it; step
     * 2 then replaces it with the saved user's first name when there is one.
     */
    private void hideShowButton(int position) {
        if (position < titleArray.length) {
            completeTitle.setText(titleArray[position]);
        }
        switch (position) {
            case FRAG_SMS_VERIFICATION:
                buttonPrev.setVisibility(View.GONE);
                buttonNext.setVisible(false);
                searchItem.setVisible(false);
                break;
            case FRAG_UPDATE_PROFILE:
                buttonPrev.setVisibility(View.GONE);
                searchItem.setVisible(false);
                buttonNext.setVisible(true);
                break;
            case FRAG_POLL_SURVEY:
                buttonPrev.setVisibility(View.VISIBLE);
                buttonNext.setVisible(true);
                User user = pref.getUserDetails();
                if (user != null) {
                    if (user.getFirst_name() != null) {
                        completeTitle.setText(user.getFirst_name());
                    }
                }
                searchItem.setVisible(false);
                break;
            case FRAG_INTEREST:
                buttonPrev.setVisibility(View.VISIBLE);
                buttonNext.setVisible(true);
                searchItem.setVisible(false);
                break;
            case FRAG_FAVORITE_BRAND:
                buttonPrev.setVisibility(View.VISIBLE);
                buttonNext.setVisible(true);
                searchItem.setVisible(false);
                break;
            case FRAG_CONTACT:
                buttonPrev.setVisibility(View.VISIBLE);
                buttonNext.setVisible(true);
                searchItem.setVisible(true);
                break;
        }


    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.buttonPrev) {
            // At step 1 the press is ignored, so Prev never leads back to SMS verification. From
            // step 3, for example, it moves to step 2 and refreshes the fragment and the controls.
            if (currentFragmentPosition == FRAG_UPDATE_PROFILE) {
                return;
            }
            currentFragmentPosition--;
            showFragment(currentFragmentPosition);
            hideShowButton(currentFragmentPosition);
        }

    }

    /**
     * Only position 0 has a case. An existing fragment tagged FRAG_SMS_VERIFICATION is brought
     * back with popBackStack, which with flag 0 pops the back-stack entries above that name.
     * Otherwise a new fragment replaces the container's content. Other positions commit the
     * transaction with nothing added.
     */
    void showFragment(int position) {
        FragmentTransaction transaction = manager.beginTransaction();
        switch (position) {
            case FRAG_SMS_VERIFICATION:
                smsFragment = (SmsVerificationFragment) manager.findFragmentByTag("FRAG_SMS_VERIFICATION");
                if (smsFragment != null) {
                    manager.popBackStack("FRAG_SMS_VERIFICATION", 0);
                } else {
                    smsFragment = SmsVerificationFragment.newInstance();
                    transaction.replace(R.id.fragment_container, smsFragment, "FRAG_SMS_VERIFICATION");
                }

        }

        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, with step 0 as the default.
        outState.putInt("CURRENT_FRAG", currentFragmentPosition);
    }

    /**
     * Callback from the steps. It stores the position that onCreateOptionsMenu and Prev rely on
     * later, then updates the controls before showing the fragment.
     */
    @Override
    public void onChanged(int position) {
        currentFragmentPosition = position;
        hideShowButton(position);
        showFragment(position);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first stops items from piling up if the menu is built again. The lookups below
        // must come before hideShowButton, which uses them.
        menu.clear();
        getMenuInflater().inflate(R.menu.cmplete_sign_up_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        buttonNext = menu.findItem(R.id.buttonNext);
        hideShowButton(currentFragmentPosition);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.buttonNext) {

            // Only a position above 5 finishes setup: the setting-up flag in preferences is
            // cleared and MainActivity is started. At 5 or below, the current step's controls and
            // fragment are only refreshed; the position is not advanced here.
            if (currentFragmentPosition > FRAG_CONTACT) {
                pref.setIsSettingUp(false);
                Intent intent = new Intent(CompleteSignUpActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                hideShowButton(currentFragmentPosition);
                showFragment(currentFragmentPosition);
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }


}
