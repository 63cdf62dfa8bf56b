/*
 * Robolectric tests that drive login, PIN reset, sign-up, the main screen, push registration and
 * logout through real activities against the stub server from Host. open and next build each
 * activity from the started intent and destroy the screens that finished, as the system would;
 * started skips the permission requests. A listener on the shared Volley queue records every
 * queued URL in queued, and queued(path) counts them, so tests clear the list right before a step
 * whose requests they count. reinstall stands for a fresh install: it closes every activity, calls
 * Host.server again, clears the preferences and adds the listener again.
 */
package com.valrenix.afrimus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;
import com.android.volley.RequestQueue;
import com.onesignal.OneSignal;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.activities.CompleteSignUpActivity;
import com.valrenix.afrimus.activities.LoginActivity;
import com.valrenix.afrimus.activities.ResetPinActivity;
import com.valrenix.afrimus.activities.SignUpActivity;
import com.valrenix.afrimus.activities.SplashScreenActivity;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.notification.ValreNixNotificationOpenedHandler;
import com.valrenix.afrimus.notification.ValreNixNotificationReceivedHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, forgot PIN, sign-up, main screen, push registration, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AccountJobsTest {
    /**
     * Random suffixes make the push player ids differ from run to run.
     */
    private static final Random RANDOM = new Random();
    /**
     * Holds every activity opened by open, in opening order. next, closeAll and controller work on
     * this list.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Holds the URLs of requests queued while queueListener is registered; queued(path) counts
     * them.
     */
    private final List<String> queued = new ArrayList<>();
    /**
     * Only REQUEST_QUEUED is recorded, so each request counts once however many later events it
     * gets.
     */
    private final RequestQueue.RequestEventListener queueListener = new RequestQueue.RequestEventListener() {
        @Override
        public void onRequestEvent(Request<?> request, int event) {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.add(request.getUrl());
            }
        }
    };
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        VolleySingleton.getInstance().getRequestQueue().addRequestEventListener(queueListener);
    }

    @After
    public void tearDown() {
        VolleySingleton.getInstance().getRequestQueue().removeRequestEventListener(queueListener);
        closeAll();
    }

    @Test
    public void startShowsLogoThenLoginOrMainForStoredUser() throws Exception {
        // The OneSignal builder and its handlers are private, so reflection reads them to check
        // that both of this app's handlers were set at start.
        OneSignal.Builder builder = (OneSignal.Builder) Host.field(OneSignal.class, "mInitBuilder").get(null);
        assertTrue(Host.field(OneSignal.Builder.class, "mNotificationOpenedHandler").get(builder) instanceof ValreNixNotificationOpenedHandler);
        assertTrue(Host.field(OneSignal.Builder.class, "mNotificationReceivedHandler").get(builder) instanceof ValreNixNotificationReceivedHandler);

        // back during the logo: no screen opens afterwards
        Activity left = launch();
        left.onBackPressed();
        closeAll();
        // Advancing six seconds gives any start left over from the destroyed splash the time to
        // fire, and none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(started());

        long start = SystemClock.uptimeMillis();
        Activity splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.logo).getVisibility());
        // Advances the clock to 4.9 s after launch began, minus the clock time launch itself took.
        // For example, if launch used 300 ms, this idles 4600 ms. Nothing may start before that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 4900 - SystemClock.uptimeMillis()));
        assertNull(started());
        Activity login = next(splash);
        assertTrue(login instanceof LoginActivity);
        // A login screen reached from the start hides its back button.
        assertEquals(View.GONE, login.findViewById(R.id.btn_back).getVisibility());

        assertTrue(login(login, "241234567", "1234") instanceof MainActivity);
        // With a stored session, the start leads straight to the main screen.
        Activity again = next(launch());
        assertTrue(again instanceof MainActivity);
        // Tab 2 is the user's own page, and its name field must fill in without opening any other
        // screen.
        Host.tab(again, 2);
        Host.idleUntil(() -> "Kofi Mensah".equals(((TextView) again.findViewById(R.id.user_name)).getText().toString()));
        assertNull(started());
    }

    @Test
    public void loginStoresUserAndAvatarThenOpensMain() throws Exception {
        Activity main = login(next(launch()), "241234567", "1234");
        assertTrue(main instanceof MainActivity);
        User kofi = DBHelper.getUser();
        assertEquals(1, kofi.getId());
        // The token from the login reply is kept both in the preferences and in GlobalVars, which
        // the request headers read.
        assertEquals("8ad7beedef6681f125ead0bcc21513c7830f57d0", new PrefManager(app).getAuthToken());
        assertEquals("8ad7beedef6681f125ead0bcc21513c7830f57d0", GlobalVars.TOKEN);
        // The avatar was downloaded to a local file URI that has content.
        assertTrue(new File(Uri.parse(kofi.getAvatarUri()).getPath()).length() > 0);

        // A second user on a fresh install gets its own id and token, so nothing carries over from
        // the first user.
        reinstall();
        main = login(next(launch()), "201234567", "5678");
        assertTrue(main instanceof MainActivity);
        assertEquals(2, DBHelper.getUser().getId());
        assertNotNull(DBHelper.getUser().getAvatarUri());
        assertEquals("be582a94fe32092bde842dbc254dbb4b50f4758f", GlobalVars.TOKEN);
    }

    @Test
    public void loginRefusesEmptyOrShortPinAndBadNumberAndShowsServerMessage() throws Exception {
        Activity login = next(launch());
        TextView pin = login.findViewById(R.id.password);
        TextView phone = login.findViewById(R.id.mobile_no);

        // With the PIN left empty, the field shows the required error and the screen shows a hint
        // text.
        type(login, R.id.mobile_no, "241234567");
        click(login, R.id.log_in);
        assertEquals("Field is required", pin.getError().toString());
        assertTrue(Host.texts(login.getWindow().getDecorView()).contains("Please enter your PIN"));

        // Three digits is too short and gets its own message.
        type(login, R.id.password, "123");
        click(login, R.id.log_in);
        assertEquals("Please enter your PIN", pin.getError().toString());
        // setText passes the field's input filters, so the fifth digit is cut: the PIN field holds
        // at most four.
        type(login, R.id.password, "12345");
        assertEquals("1234", pin.getText().toString());

        type(login, R.id.mobile_no, "");
        click(login, R.id.log_in);
        assertEquals("Field is required", phone.getError().toString());
        // A seven-digit number is refused, while the nine-digit numbers used elsewhere pass.
        type(login, R.id.mobile_no, "2412345");
        click(login, R.id.log_in);
        assertEquals("Number is invalid", phone.getError().toString());
        Host.idleUntil(() -> true);
        // None of the refused attempts reached the network.
        assertEquals(0, queued("users/login"));

        // A wrong PIN shows the server's own text in an alert, which is closed with its positive
        // button.
        type(login, R.id.mobile_no, "241234567");
        type(login, R.id.password, "9999");
        click(login, R.id.log_in);
        ((AlertDialog) shownDialog("Unable to log in with the given phone number and PIN.")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(started());
        assertNull(DBHelper.getUser());

        // an answer with another status shows the login error, and the spinner goes
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server takes a free loopback port (port 0) and answers every path with a 200 whose
        // status is not a success.
        other.createContext("/", ex -> {
            byte[] body = "{\"status\": \"failed\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        String api = GlobalVars.BASE_URL;
        // CustomJSONObject reads BASE_URL when a request is built, so swapping it before the click
        // sends the login here. The finally block restores it for later tests.
        GlobalVars.BASE_URL = "http://127.0.0.1:" + other.getAddress().getPort() + "/api/";
        try {
            click(login, R.id.log_in);
            shownDialog(app.getString(R.string.error_login_message));
        } finally {
            GlobalVars.BASE_URL = api;
            other.stop(0);
        }
        // Every progress dialog shown so far must be closed again.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
        assertNull(DBHelper.getUser());
    }

    @Test
    public void loginGoesOnWhenTheAvatarCannotBeFetched() throws Exception {
        String phone = Host.newPhone();
        // Sign-up is completed in the UI. Then the avatar is pointed, straight through the API, at
        // an object the stub bucket cannot serve.
        verifyTyped(signUp(null, "lost" + phone, phone, "4321"), code(phone));
        Host.call("POST", "users/upload_avatar_url/", new PrefManager(app).getAuthToken(),
                "{\"avatar\": \"" + server.s3Url() + StubServer.BUCKET + "/avatars/gone.png\"}");

        reinstall();
        assertTrue(login(next(launch()), phone, "4321") instanceof MainActivity);
        // The latest dialog is the login progress dialog, and it is closed even though the avatar
        // fetch failed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
    }

    @Test
    public void forgotPinResetsTwoUsersAndTheNewPinsWork() throws Exception {
        // Two accounts, each made on its own fresh install, so each has a verified phone number to
        // reset.
        String first = Host.newPhone();
        String second = Host.newPhone();
        verifyTyped(signUp(null, "one" + first, first, "1111"), code(first));
        reinstall();
        verifyTyped(signUp(null, "two" + second, second, "2222"), code(second));
        reinstall();

        Activity login = next(launch());
        // Forgot PIN checks the phone field with the same rules as login.
        click(login, R.id.forgot_pin);
        assertEquals("Field is required", ((TextView) login.findViewById(R.id.mobile_no)).getError().toString());
        type(login, R.id.mobile_no, "2412");
        click(login, R.id.forgot_pin);
        assertEquals("Number is invalid", ((TextView) login.findViewById(R.id.mobile_no)).getError().toString());

        type(login, R.id.mobile_no, first);
        click(login, R.id.forgot_pin);
        Activity reset = next(login);
        assertTrue(reset instanceof ResetPinActivity);
        // the answer to a wrong code that comes after the user left is dropped; a new reset follows
        String code = code(first);
        // Example: code 123456 becomes 23456 followed by 2, which is 234562. The result always
        // differs from the code: a match would need all six digits equal, and the added digit is
        // chosen unlike the first.
        typeCode(reset, code.substring(1) + (code.charAt(0) == '1' ? "2" : "1"));
        reset.findViewById(R.id.btn_verify).performClick();
        destroy(controller(reset));
        Host.idleUntil(() -> "The code could not be verified".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // Opening the reset screen did not finish the login screen, so forgot PIN can be pressed
        // on it again.
        click(login, R.id.forgot_pin);
        reset = next(login);
        // Each reset sends a new SMS, so the code is read again.
        code = code(first);
        typeCode(reset, code.substring(1) + (code.charAt(0) == '1' ? "2" : "1"));
        click(reset, R.id.btn_verify);
        Host.idleUntil(() -> "The code could not be verified".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code keeps page 0; the right code moves the screen to page 1, the new PIN
        // form.
        untilPage(reset, 0);
        typeCode(reset, code);
        click(reset, R.id.btn_verify);
        untilPage(reset, 1);

        // A mismatched confirmation is refused first. Matching PINs then finish the reset and
        // return to login with a toast.
        pinsDifferThenMatch(reset, R.id.reset_pin, "5555", "5556");
        login = next(reset);
        assertTrue(login instanceof LoginActivity);
        assertEquals("Your PIN has been reset", ShadowToast.getTextOfLatestToast());

        // With the SMS permissions granted, the reset screen can take its code from the broadcast
        // below instead of typed keys.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.BROADCAST_SMS);
        type(login, R.id.mobile_no, second);
        // with the server down, the answer to the new PIN comes after the user left and is dropped
        click(login, R.id.forgot_pin);
        reset = next(login);
        app.sendBroadcast(sms(server.lastSms("+233" + second)));
        // Advances the main clock by 2.1 s after the SMS broadcast, after which page 1 is expected
        // without any typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        untilPage(reset, 1);
        type(reset, R.id.password, "6666");
        type(reset, R.id.password_confirm, "6666");
        // With the stub down the reset request fails, and the screen is destroyed before that
        // failure is handled. The finally block brings the stub back even if the wait fails.
        server.down(true);
        try {
            reset.findViewById(R.id.reset_pin).performClick();
            destroy(controller(reset));
            Host.idleUntil(() -> app.getString(R.string.unable_to_reset_password).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.down(false);
        }
        click(login, R.id.forgot_pin);
        reset = next(login);
        // Cleared here so the count below covers only this last reset.
        queued.clear();
        app.sendBroadcast(sms(server.lastSms("+233" + second)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        untilPage(reset, 1);
        type(reset, R.id.password, "6666");
        type(reset, R.id.password_confirm, "6666");
        click(reset, R.id.reset_pin);
        login = next(reset);
        // This reset sent exactly one confirm request.
        assertEquals(1, queued("reset_password_confirm"));

        // Both new PINs log in; the second user logs in on a fresh install.
        assertTrue(login(login, first, "5555") instanceof MainActivity);
        reinstall();
        assertTrue(login(next(launch()), second, "6666") instanceof MainActivity);
    }

    @Test
    public void signUpTwoUsersThroughSmsCodeToMain() throws Exception {
        String first = Host.newPhone();
        Activity login = next(launch());
        click(login, R.id.dont_have_account);
        Activity signUp = next(login);
        assertTrue(signUp instanceof SignUpActivity);
        // signUp picks 1995, 5, 15 with a zero-based month and presses the female button, which
        // gives the birthday 1995-06-15 and gender F below.
        Activity complete = signUp(signUp, "ama" + first, first, "1357");
        assertTrue(complete instanceof CompleteSignUpActivity);
        Activity main = verifyTyped(complete, code(first));
        assertTrue(main instanceof MainActivity);
        User user = DBHelper.getUser();
        assertEquals("ama" + first, user.getUsername());
        // The stored number has +233 before the typed digits.
        assertEquals("+233" + first, user.getPhone_number());
        assertEquals("F", user.getGender());
        assertEquals("1995-06-15", user.getBirthday());
        // After verification the setting-up flag is off and the saved token is the one in use.
        assertFalse(new PrefManager(app).isSettingUp());
        assertEquals(new PrefManager(app).getAuthToken(), GlobalVars.TOKEN);

        reinstall();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.BROADCAST_SMS);
        String second = Host.newPhone();
        // The second user is verified by the SMS broadcast alone, with no typed code, and that
        // sends one confirm request.
        complete = signUp(null, "kojo" + second, second, "2468");
        queued.clear();
        app.sendBroadcast(sms(server.lastSms("+233" + second)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(next(complete) instanceof MainActivity);
        assertEquals("kojo" + second, DBHelper.getUser().getUsername());
        assertEquals(1, queued("new_signup_confirm"));
    }

    @Test
    public void signUpRefusesMissingFieldsDifferentPinsAndKeepsTheChosenDate() throws Exception {
        Activity login = next(launch());
        click(login, R.id.dont_have_account);
        Activity signUp = next(login);
        // Errors come one field at a time: the user name first, then the number, the PINs and the
        // birthday.
        click(signUp, R.id.sign_up_male);
        assertEquals("Field is required", ((TextView) signUp.findViewById(R.id.user_name)).getError().toString());
        type(signUp, R.id.user_name, "esi");
        type(signUp, R.id.mobile_no, "20123");
        click(signUp, R.id.sign_up_male);
        assertEquals("Number is invalid", ((TextView) signUp.findViewById(R.id.mobile_no)).getError().toString());
        type(signUp, R.id.mobile_no, Host.newPhone());
        pinsDifferThenMatch(signUp, R.id.sign_up_male, "1234", "4321");
        assertEquals("Field is required", ((TextView) signUp.findViewById(R.id.date_of_birth)).getError().toString());

        // The second date chosen replaces the first, so the reopened picker shows 1988, month 2
        // (March, as months are zero-based), day 5.
        Host.pickDate(signUp, 1990, 0, 20);
        Host.pickDate(signUp, 1988, 2, 5);
        click(signUp, R.id.date_of_birth);
        Host.idleUntil(() -> true);
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
        assertEquals(1988, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_date_picker).performClick();
        // None of the refused attempts sent a sign-up request.
        assertEquals(0, queued("users/signup"));

        // the server's answer comes while the screen is stopped: its message waits for the user's return
        type(signUp, R.id.mobile_no, "241234567");
        signUp.findViewById(R.id.sign_up_male).performClick();
        ActivityController<? extends Activity> screen = controller(signUp);
        // The screen is paused and stopped before the reply arrives. The wait then looks for the
        // info_dialog fragment being added while the screen is stopped.
        screen.pause().stop();
        Host.idleUntil(() -> ((AppCompatActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("info_dialog") != null);
        screen.start().resume();
        // Back in the foreground, the server's message shows and no other screen starts.
        shownDialog("A user with this phone number already exists.");
        assertNull(started());
        // After recreate, the sign-up form is still showing.
        assertTrue(screen.recreate().get().findViewById(R.id.sign_up_male).isShown());
    }

    @Test
    public void unfinishedSignUpResumesAtSmsVerification() throws Exception {
        String phone = Host.newPhone();
        // Sign-up reaches the code screen but is never verified, and closeAll leaves it
        // unfinished.
        signUp(null, "abena" + phone, phone, "1470");
        closeAll();

        Activity main = next(launch());
        assertTrue(main instanceof MainActivity);
        // The start goes to the main screen, which sends the user on to verification and finishes
        // itself.
        Activity complete = next(main);
        assertTrue(complete instanceof CompleteSignUpActivity);
        assertTrue(main.isFinishing());
        assertNotNull(complete.findViewById(R.id.code_1));
        // the answer to a wrong code that comes after the user left is dropped; the screen opens again
        String code = code(phone);
        // Example: code 123456 is typed as 234561.
        typeCode(complete, code.substring(1) + code.charAt(0));
        complete.findViewById(R.id.btn_verify).performClick();
        closeAll();
        Host.idleUntil(() -> "The code could not be verified".equals(ShadowToast.getTextOfLatestToast()));
        // Relaunching goes from splash to main to the code screen again, where the right code
        // completes the sign-up.
        complete = next(next(launch()));
        assertTrue(verifyTyped(complete, code) instanceof MainActivity);
        closeAll();

        // Once the user is verified, a start stays on the main screen.
        main = next(launch());
        assertTrue(main instanceof MainActivity);
        Host.idleUntil(() -> true);
        assertNull(started());
    }

    @Test
    public void mainScreenTabsSwitchPagesAndTitlesAndShowOfflineBanner() throws Exception {
        Activity main = login(next(launch()), "241234567", "1234");
        ViewPager pager = main.findViewById(R.id.view_pager);
        Toolbar toolbar = main.findViewById(R.id.app_bar);
        // Each tab moves the pager to its index and sets the toolbar title; tab 2 shows the user's
        // name.
        Host.tab(main, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Sponsors", toolbar.getTitle());
        Host.tab(main, 2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Kofi Mensah", toolbar.getTitle());
        Host.tab(main, 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Home", toolbar.getTitle());

        TextView banner = main.findViewById(R.id.txt_top_info);
        // Host switches the reported connectivity, and the broadcast makes the screen check it
        // again. The banner shows while offline and hides once online again.
        Host.online(false);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("No internet connection", banner.getText().toString());
        Host.online(true);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.idleUntil(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void pushPlayerIdIsSavedAfterEachFreshLoginOnly() throws Exception {
        // OneSignal keeps this handler in a private static field. Clearing it first shows whether
        // this login registers a new one.
        Field handler = Host.field(OneSignal.class, "idsAvailableHandler");
        handler.set(null, null);
        login(next(launch()), "241234567", "1234");
        String kofiPlayer = "player-" + RANDOM.nextInt(1000000);
        ((OneSignal.IdsAvailableHandler) handler.get(null)).idsAvailable(kofiPlayer, null);
        // The handler is called as OneSignal would call it. The stub must then store the id for
        // user 1, and the tags are saved locally.
        Host.idleUntil(() -> kofiPlayer.equals(server.playerId(1)));
        assertEquals("{\"allow_notifications\":true}", DBHelper.getOnesignalTags());

        // A restart with a stored session must not register a handler again.
        handler.set(null, null);
        closeAll();
        assertTrue(next(launch()) instanceof MainActivity);
        assertNull(handler.get(null));

        reinstall();
        login(next(launch()), "201234567", "5678");
        String amaPlayer = "player-" + RANDOM.nextInt(1000000);
        ((OneSignal.IdsAvailableHandler) handler.get(null)).idsAvailable(amaPlayer, null);
        // A fresh login by user 2 stores that user's own id and leaves user 1's id unchanged.
        Host.idleUntil(() -> amaPlayer.equals(server.playerId(2)));
        assertEquals(kofiPlayer, server.playerId(1));
    }

    @Test
    public void logoutFromMePageClearsSessionThenAnotherUserLogsIn() throws Exception {
        Activity main = login(next(launch()), "241234567", "1234");
        Host.tab(main, 2);
        // This button opens the log out dialog, and cancel closes it without changing the screen.
        click(main, R.id.btn_delete_account);
        Dialog dialog = shownDialog("Log out");
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(started());

        click(main, R.id.btn_delete_account);
        // Logging out returns to a login screen without a back button and clears the stored user,
        // the logged-in flag and the token.
        shownDialog("Log out").findViewById(R.id.btn_logout).performClick();
        Activity login = next(main);
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.GONE, login.findViewById(R.id.btn_back).getVisibility());
        assertNull(DBHelper.getUser());
        assertFalse(new PrefManager(app).isLoggedIn());
        assertNull(new PrefManager(app).getAuthToken());

        // The next user's name appears in the toolbar at once, and on the page once it has loaded.
        main = login(login, "201234567", "5678");
        Host.tab(main, 2);
        assertEquals("Ama Owusu", ((Toolbar) main.findViewById(R.id.app_bar)).getTitle());
        Activity ama = main;
        Host.idleUntil(() -> "Ama Owusu".equals(((TextView) ama.findViewById(R.id.user_name)).getText().toString()));
    }

    // Host part: the activities, built as the system would, the finished ones destroyed.

    private Activity launch() {
        // Starts the splash screen with ACTION_MAIN, as the launcher does.
        return open(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        try {
            // The class comes from the intent's component. The cast is unchecked because only the
            // class name is known.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate and resume, and visible attaches the window so
            // views can be shown and clicked.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that {@code from} starts; those finished (or cleared by CLEAR_TASK) are destroyed after it opens. */
    private Activity next(final Activity from) {
        // Waits for a start and then takes it, so a later call sees a newer intent.
        Host.idleUntil(() -> started() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The list is copied before open, so the new activity is never destroyed, even under
        // CLEAR_TASK.
        List<ActivityController<? extends Activity>> before = new ArrayList<>(controllers);
        Activity next = open(intent);
        // CLEAR_TASK removes every earlier screen; otherwise only the screens that are finishing
        // go.
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> c : before) {
            if (clear || c.get().isFinishing()) {
                destroy(c);
            }
        }
        return next;
    }

    /** The next activity started, past the permission requests that the system answers. */
    private Intent started() {
        Intent intent;
        // Intents without a component are taken and skipped. The first intent with a component is
        // only peeked, so next can still take it.
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() == null) {
            shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** A fresh install: no activity, no local store, no settings. */
    private void reinstall() {
        closeAll();
        Host.server();
        new PrefManager(app).clearAll();
        VolleySingleton.getInstance().getRequestQueue().addRequestEventListener(queueListener);
    }

    private void closeAll() {
        // Destroys every opened activity and empties the list, so later calls start with no
        // screens.
        for (ActivityController<? extends Activity> c : controllers) {
            destroy(c);
        }
        controllers.clear();
        Host.idleUntil(() -> true);
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == activity) {
                return c;
            }
        }
        // An activity not opened through open has no controller.
        throw new AssertionError("no controller");
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        // An activity that next or a test already destroyed is skipped, so closeAll can still run
        // after them.
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    private static Dialog shownDialog(String text) {
        // Waits until the latest dialog is showing and Host.texts of its window contains this
        // text.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * setText sends no key events but still passes the field's input filters.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        Host.idleUntil(() -> true);
        View view = activity.findViewById(id);
        // A disabled view fails the test instead of silently ignoring the click.
        assertTrue(view.isEnabled());
        view.performClick();
        Host.idleUntil(() -> true);
    }

    private Activity login(Activity login, String phone, String pin) {
        type(login, R.id.mobile_no, phone);
        type(login, R.id.password, pin);
        click(login, R.id.log_in);
        // Returns whatever screen the login starts, and callers check its type.
        Activity main = next(login);
        Host.idleUntil(() -> true);
        return main;
    }

    /** Signs up on the given sign-up screen, or on the one opened from the start's login screen. */
    private Activity signUp(Activity signUp, String username, String phone, String pin) {
        // Without a given sign-up screen, a fresh start goes to login and then on to sign-up.
        if (signUp == null) {
            Activity login = next(launch());
            click(login, R.id.dont_have_account);
            signUp = next(login);
        }
        type(signUp, R.id.user_name, username);
        type(signUp, R.id.mobile_no, phone);
        type(signUp, R.id.password, pin);
        type(signUp, R.id.password_confirm, pin);
        // The month is zero-based, so 5 means June and the stored birthday is 1995-06-15.
        Host.pickDate(signUp, 1995, 5, 15);
        // The female button submits the form with gender F.
        click(signUp, R.id.sign_up_female);
        return next(signUp);
    }

    /** Types the PIN with a confirmation that differs, which is refused, then with the same one. */
    private static void pinsDifferThenMatch(Activity activity, int button, String pin, String other) {
        type(activity, R.id.password, pin);
        type(activity, R.id.password_confirm, other);
        click(activity, button);
        // The mismatch error sits on the confirmation field's wrapper layout, not on the field
        // itself.
        assertEquals("The PINs do not match", ((TextInputLayout) activity.findViewById(R.id.password_confirm_wrapper)).getError());
        type(activity, R.id.password_confirm, pin);
        click(activity, button);
    }

    private static void untilPage(Activity reset, int page) {
        Host.idleUntil(() -> ((ViewPager) reset.findViewById(R.id.view_pager)).getCurrentItem() == page);
    }

    private Activity verifyTyped(Activity complete, String code) {
        typeCode(complete, code);
        click(complete, R.id.btn_verify);
        return next(complete);
    }

    /** Types the code key by key into the six fields, as on the phone's keyboard. */
    private static void typeCode(Activity activity, String code) {
        int[] ids = {R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4, R.id.code_5, R.id.code_6};
        Host.idleUntil(() -> activity.findViewById(ids[0]).isEnabled());
        KeyCharacterMap keyboard = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (int i = 0; i < ids.length; i++) {
            // Each field is cleared, then its digit is sent as key events from the virtual
            // keyboard map, so key handling on the fields runs as it would on a phone.
            type(activity, ids[i], "");
            for (KeyEvent key : keyboard.getEvents(new char[]{code.charAt(i)})) {
                activity.findViewById(ids[i]).dispatchKeyEvent(key);
            }
        }
    }

    private String code(String phone) {
        // The code is the text after "- " in the last SMS the stub sent to that number; for
        // example, a message ending in "- 123456" gives 123456.
        return server.lastSms("+233" + phone).split("- ")[1];
    }

    /** The SMS_RECEIVED broadcast of the phone's system: one SMS-DELIVER PDU with a UCS-2 body. */
    private static Intent sms(String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // These header bytes are fixed; only the body changes.
        pdu.write(new byte[]{0, 0x04, 11, (byte) 0x91, 0x32, 0x43, 0x00, 0x00, 0x00, (byte) 0xF0, 0, 0x08,
                (byte) 0x81, 0x60, 0x10, 0x21, 0, 0, 0});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The body's length in bytes goes into one byte, and UTF-16BE uses two bytes per character
        // in the Basic Multilingual Plane, so a body must stay at 127 such characters or fewer.
        pdu.write(text.length);
        pdu.write(text);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // The 3gpp format tells Android to parse the PDU as GSM.
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private int queued(String path) {
        int n = 0;
        for (String url : queued) {
            // Substring match: any URL that contains the path counts.
            n += url.contains(path) ? 1 : 0;
        }
        return n;
    }
}
