/*
 * Runs the PIN reset flow in a view pager that can't be swiped, passing the phone number from the
 * starting intent to ResetPinAdapter. The pages report progress through local broadcasts:
 * RESET_CONFIRMED moves the pager to its second page, and PIN_RESET opens the login screen in a
 * new task. The receiver is registered only between onResume and onPause, so broadcasts sent while
 * the screen is paused are not received.
 */
package com.valrenix.afrimus.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.adapters.ResetPinAdapter;
import com.valrenix.afrimus.custom_views.NonSwipeableViewPager;

public class ResetPinActivity extends AppCompatActivity {
    NonSwipeableViewPager view_pager;
    Toolbar toolbar;
    /**
     * Intent extra key under which the caller passes the phone number; the two action strings
     * below are the broadcast actions the receiver listens for.
     */
    public static final String RESET_PHONE_NUMBER = "RESET_PHONE_NUMBER";
    public static final String RESET_CONFIRMED = "RESET_CONFIRMED";
    public static final String PIN_RESET = "PIN_RESET";
    String phoneNumber;
    BroadcastReceiver resetConfirmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is dereferenced directly, but the filter registered in onResume lets
            // through only the two actions checked here.
            if(intent.getAction().equals(RESET_CONFIRMED)){
                view_pager.setCurrentItem(1);
            }else if(intent.getAction().equals(PIN_RESET)){
                Intent goToLogin = new Intent(ResetPinActivity.this,LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes this screen and the rest of the back
                // stack, so Back from the login screen cannot return to the reset flow.
                goToLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToLogin);
                L.tl(getString(R.string.pin_success));
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the caller sent no extra; the value is passed to the adapter unchanged.
        phoneNumber = getIntent().getStringExtra(RESET_PHONE_NUMBER);
        initialize();

    }

    @Override
    protected void onResume() {
        IntentFilter resetConfirmFilter=new IntentFilter();
        resetConfirmFilter.addAction(PIN_RESET);
        resetConfirmFilter.addAction(RESET_CONFIRMED);
        LocalBroadcastManager.getInstance(this).registerReceiver(resetConfirmReceiver,resetConfirmFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resetConfirmReceiver);
        super.onPause();
    }

    private void initialize() {
        // The layout must be set before the toolbar and pager are looked up, or findViewById would
        // return null.
        setContentView(R.layout.layout_reset);
        initializeActionBar();
        view_pager = (NonSwipeableViewPager)findViewById(R.id.view_pager);
        view_pager.setAdapter(new ResetPinAdapter(getSupportFragmentManager(),phoneNumber));
    }

    void initializeActionBar(){
        toolbar=(Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.reset_pin));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
