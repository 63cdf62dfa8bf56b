package com.valrenix.afrimus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.activities.LoginActivity;
import com.valrenix.afrimus.fragments.CommentBottomSheet;
import com.valrenix.afrimus.fragments.DatePickerSpinnerFragment;
import com.valrenix.afrimus.fragments.InformationDialog;
import com.valrenix.afrimus.fragments.LogoutDialog;
import com.valrenix.afrimus.fragments.SmsVerificationFragment;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the job tests: the backend stand-in (one per JVM) with the
 * app's settings pointed at it, the main looper run until the server's answers arrive, started
 * activities followed, and what is on screen read or drawn.
 */
public class Host {
    private static StubServer server;

    /**
     * The backend stand-in, started once per JVM, with the app's settings pointed at it. Each test
     * begins as a fresh install: the local store goes, with the user that it keeps in memory.
     */
    public static StubServer server() {
        // and a new process: the old request queue stops and the app's static singletons go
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

    /** Logs in from the login screen as a user of the seed data and returns the MainActivity it opens. */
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

    /** A field of the class, made accessible. */
    public static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
