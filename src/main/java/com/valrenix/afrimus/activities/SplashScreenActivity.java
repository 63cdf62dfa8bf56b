/*
 * Shows a full-screen logo with an animation, then routes to the main screen when a stored user
 * with a positive id is logged in, or to the login screen otherwise. onCreate posts the routing
 * runnable goToMain to a handler. The post is delayed by SPLASH_DURATION only while the
 * show-splash preference is true. goToMain clears that preference, so later launches route at
 * once, and onDestroy removes any routing still pending.
 */
package com.valrenix.afrimus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valrenix.afrimus.MainActivity;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.models.User;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds, used only while the show-splash preference is still true.
     */
    private static final int SPLASH_DURATION = 5000;
    PrefManager pref;
    private Handler handler;

    ImageView logo;


    private Runnable goToMain = new Runnable() {
        @Override
        public void run() {
            // Cleared before routing, so only the first run waits the full delay; each later
            // launch takes the immediate post in onCreate.
            pref.setShowSplasScreen(false);

            //go to main
            User user = DBHelper.getUser();

            // All three checks must pass for the main screen: a user row exists, its id is above
            // zero and the logged-in flag is set. For example, a stored user with id 0 goes to
            // login.
            if (user != null && user.getId() > 0 && pref.isLoggedIn()) {
                Intent main = new Intent(SplashScreenActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK empties the current task, so back from the main screen
                // leaves the app instead of returning here.
                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(main);
                finish();
            } else {
                //go login
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("HIDE_BACK_IMAGE", true);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PrefManager(this);

        handler = new Handler();

        if(pref.getShowSplasScreen()) {
            handler.postDelayed(goToMain, SPLASH_DURATION);
        } else {
            // Posted rather than run directly, so routing waits until onCreate has finished and
            // the layout below is set.
            handler.post(goToMain);
        }

        // Must come before setContentView, because the window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen_layout);
        L.d("CONTENT LOADED");

        logo = (ImageView) findViewById(R.id.logo);


        animate(logo);

    }

    /**
     * Leaving the splash (back) takes the pending routing with it, so no screen opens afterwards.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(goToMain);
        super.onDestroy();
    }


    /**
     * Each animation helper loads an anim resource with the application context and starts it on
     * the given view; zoom loads the same resource as this one.
     */
    public void animate(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.myanimation);
        view.startAnimation(animation);
    }

    public void clockwise(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.clockwise);
        view.startAnimation(animation);
    }

    public void zoom(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.myanimation);
        view.startAnimation(animation);
    }

    public void fade(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade);
        view.startAnimation(animation);
    }

    public void blink(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.blink);
        view.startAnimation(animation);
    }

    public void move(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.move);
        view.startAnimation(animation);
    }

    public void slide(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide);
        view.startAnimation(animation);

    }
}
