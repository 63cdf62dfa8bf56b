package com.valrenix.afrimus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.roughike.bottombar.BottomBar;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.activities.LoginActivity;
import com.valrenix.afrimus.activities.SplashScreenActivity;
import com.valrenix.afrimus.fragments.CommentBottomSheet;
import com.valrenix.afrimus.fragments.DatePickerSpinnerFragment;
import com.valrenix.afrimus.fragments.InformationDialog;
import com.valrenix.afrimus.fragments.LogoutDialog;
import com.valrenix.afrimus.fragments.SmsVerificationFragment;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the other tests: the backend stand-in (one per JVM) with the
 * app's settings pointed at it, the main looper run until the server's answers arrive, started
 * activities followed, and what is on screen read or drawn.
 */
public class Host {
    private static final Random RANDOM = new Random();
    private static StubServer server;
    private static NetworkInfo network;

    /**
     * The backend stand-in, started once per JVM, with the app's settings pointed at it. Each test
     * begins as a fresh install in a new process: the local store goes, with the user that it
     * keeps in memory, the old request queue stops and the app's static singletons go.
     */
    public static StubServer server() {
        try {
            VolleySingleton volley = (VolleySingleton) field(VolleySingleton.class, "sInstance").get(null);
            if (volley != null) {
                volley.getRequestQueue().stop();
            }
            Object[][] singletons = {{VolleySingleton.class, "sInstance"}, {PrefManager.class, "sInstance"},
                    {LogoutDialog.class, "logoutDialog"}, {InformationDialog.class, "dialogFragment"},
                    {SmsVerificationFragment.class, "instance"}, {DatePickerSpinnerFragment.class, "instance"},
                    {CommentBottomSheet.class, "commentBottomSheet"}, {CommentBottomSheet.class, "listener"},
                    {LocalBroadcastManager.class, "mInstance"}};
            for (Object[] s : singletons) {
                field((Class<?>) s[0], (String) s[1]).set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PollService.NEXT = null;
        PollService.NEXT_COMMENTS = null;
        DBHelper.destroy();
        if (server == null) {
            server = StubServer.start(Integer.getInteger("port", 0));
        }
        GlobalVars.BASE_URL = server.baseUrl();
        GlobalVars.S3_URL = server.s3Url();
        return server;
    }

    /** Logs in from the login screen (the national number as typed, and the PIN) and returns the MainActivity it opens. */
    public static Activity login(String phone, String pin) {
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        ((EditText) login.findViewById(R.id.mobile_no)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(pin);
        login.findViewById(R.id.log_in).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = follow(login);
        idleUntil(() -> true);
        return main;
    }

    /**
     * Runs the main looper, its clock moving on with the real one, until the condition holds, for
     * at most ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the launcher with the given intent (null: from the home screen) and returns the screen it opens. */
    public static Activity start(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return follow(splash);
    }

    /** Builds, shows and returns the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views (and the hints of empty fields), in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                out.add(s.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/&lt;name&gt;.png. */
    public static File draw(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A Ghanaian mobile number that no seed user has, as typed on the screens (national digits). */
    public static String newPhone() {
        return String.format("54%07d", RANDOM.nextInt(10000000));
    }

    /** Signs a new user up on the server, as if on another phone (PIN 2468, male, born 1995-05-05); returns its fields. */
    public static JSONObject signUp() throws Exception {
        String phone = newPhone();
        JSONObject body = new JSONObject().put("phone_number", "+233" + phone).put("username", "u" + phone)
                .put("password", "2468").put("gender", "M").put("birthday", "1995-05-05");
        return call("POST", "users/signup/", GlobalVars.DEFAULT_TOKEN, body.toString()).getJSONObject("results");
    }

    /** The server's answer to a call made with the given token; an error answer fails. */
    public static JSONObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalVars.BASE_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Runs the step with the server down until the app shows the server's outage message, then brings it back. */
    public static void whileDown(Runnable step) {
        server.down(true);
        try {
            step.run();
            idleUntil(() -> "Service unavailable.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.down(false);
        }
    }

    /**
     * Takes the server down once a request whose URL contains the part is queued (before it is
     * sent); the returned step brings it back.
     */
    public static Runnable downAt(String part) {
        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
        RequestQueue.RequestEventListener outage = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains(part)) {
                server.down(true);
            }
        };
        queue.addRequestEventListener(outage);
        return () -> {
            queue.removeRequestEventListener(outage);
            server.down(false);
        };
    }

    /** What the adapter tells its list of inserted (+), removed (-) and changed (~) rows, as "+start,count". */
    public static List<String> told(RecyclerView.Adapter<?> adapter) {
        List<String> told = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told.add("-" + start + "," + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                told.add("~" + start + "," + count);
            }
        });
        return told;
    }

    /** The phone's network going away, or coming back. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** Taps the main screen's bottom tab at the given index. */
    public static void tab(Activity main, int index) {
        find((ViewGroup) main.getWindow().getDecorView(), BottomBar.class).getChildAt(index).performClick();
        idleUntil(() -> true);
    }

    /** Opens the date picker from the date of birth field, picks a date and returns the one it opened on (month from 0). */
    public static String pickDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.date_of_birth).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.date_picker) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        DatePicker picker = (DatePicker) d.findViewById(R.id.date_picker);
        String shown = picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth();
        picker.updateDate(year, month, day);
        d.findViewById(R.id.select_date).performClick();
        idleUntil(() -> !d.isShowing());
        return shown;
    }

    /** Scrolls the list from its top to its end. */
    public static void scrollDown(RecyclerView list) {
        list.scrollToPosition(0);
        idleUntil(() -> true);
        list.scrollBy(0, 20000);
        idleUntil(() -> true);
    }

    /**
     * A finger pulling the list down from its top, then the end of the spinner's animation (played
     * by hand: Robolectric draws no frames) and the wait until the list is loaded.
     */
    public static void pull(RecyclerView list) throws Exception {
        list.scrollToPosition(0);
        idleUntil(() -> true);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        long t = System.currentTimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        if (!layout.isRefreshing()) {
            throw new AssertionError("the pull did not start a refresh");
        }
        ((Animation.AnimationListener) field(SwipeRefreshLayout.class, "mRefreshListener").get(layout)).onAnimationEnd(null);
        idleUntil(() -> !layout.isRefreshing());
    }

    /** The activity's fragment of exactly the given class. */
    public static Fragment fragment(Activity activity, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first view of the given type in the group, depth first. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (type.isInstance(v)) {
                return (T) v;
            }
            if (v instanceof ViewGroup) {
                T t = find((ViewGroup) v, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A field of the class, made accessible. */
    public static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
