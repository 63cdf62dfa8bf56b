/*
 * Robolectric tests, in a landscape window, of the sponsors list, the Me page, the profile editor
 * with avatar and cover upload, other users' profiles, push notifications and the notifications
 * list, all run against the stub server. Every test starts from freshInstall and logs in through
 * the login screen. It then drives the views with clicks, scrolls and pulls, and checks what they
 * show against the server's own answers, fetched through api(), and against the lists cached in
 * DBHelper. Paging cases combine three helpers: Host.downAt makes a second page fail, Host.online
 * takes the network away, and openCached lays the cached rows out before the first page lands. The
 * server keeps its data for the whole JVM, so tests undo follows they make on seed users.
 */
package com.valrenix.afrimus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.activities.EditUserProfileActivity;
import com.valrenix.afrimus.activities.SplashScreenActivity;
import com.valrenix.afrimus.activities.UserProfileActivity;
import com.valrenix.afrimus.activities.ViewLinkActivity;
import com.valrenix.afrimus.adapters.NotificationActivity;
import com.valrenix.afrimus.adapters.NotificationAdapter;
import com.valrenix.afrimus.adapters.SponsorsAdapter;
import com.valrenix.afrimus.fragments.MeFragment;
import com.valrenix.afrimus.fragments.SponsorsFragments;
import com.valrenix.afrimus.models.ListNotification;
import com.valrenix.afrimus.models.ListSponsor;
import com.valrenix.afrimus.models.Notification;
import com.valrenix.afrimus.models.Sponsor;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.VolleySingleton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sponsors, me, edit profile, avatar and cover, another user's profile,
 * notifications. Landscape: a page of five rows overflows the lists, with their fourth row in view,
 * so a first page loads the next at once and a page that replaces the cached rows pages on with a scroll.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class PagesJobsTest {

    /**
     * Runs before each test: the app's static singletons, its local store and its request queue
     * are reset, and its URLs are pointed at the server, so no test sees another's login or cached
     * lists.
     */
    @Before
    public void freshInstall() {
        Host.server();
    }

    @Test
    public void sponsorsLoadPageByPageOpenALinkAndComeBackFromTheCache() throws Exception {
        // the first page of five leaves the list's end in view: the second page loads at once; with
        // the server down then, no spinner stays and a scroll loads it, appended
        Runnable up = Host.downAt("sponsors/?page=2");
        Activity main;
        try {
            main = Host.login("241234567", "1234");
            Host.tab(main, 1);
            // The outage toast shows that page 2 was asked for and failed, not merely that it has
            // not arrived yet.
            Host.idleUntil(() -> "Service unavailable.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            up.run();
        }
        RecyclerView list = list(main, SponsorsFragments.class);
        Host.idleUntil(() -> true);
        // Only the five rows of the first page are left; a loading row left behind by the failed
        // request would make this six.
        assertEquals(5, list.getAdapter().getItemCount());
        // The observer is registered after the failure, so it records only what the scroll below
        // changes.
        List<String> told = Host.told(list.getAdapter());
        Host.scrollDown(list);
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 7);
        // With five rows loaded, one row at index 5, after the data, is removed ("-5,1") and then
        // the two sponsors of page 2 are inserted at 5 ("+5,2"), giving 7.
        assertEquals(Arrays.asList("-5,1", "+5,2"), told.subList(told.size() - 2, told.size()));
        list.scrollToPosition(0);
        Host.idleUntil(() -> true);
        assertTrue(Host.texts(list).contains("Gold Coast Telecom"));
        Host.scrollDown(list);
        // row() and texts() read only rows that are laid out, so the list is scrolled to its end
        // before the last sponsor is looked for.
        assertTrue(Host.texts(list).contains("Cape Coast Motors"));
        // The cache now holds both pages, 5 + 2 = 7 sponsors, which is what an offline start must
        // show.
        assertEquals(7, ListSponsor.getList(DBHelper.getListItems("list_sponsors")).getResults().size());

        // Tapping a sponsor's image starts the link screen with that sponsor's address in the
        // "URL" extra.
        row(list, "Cape Coast Motors").findViewById(R.id.item_image).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://www.example.com/sponsors/cape-coast-motors", link.getStringExtra("URL"));

        // With the network gone, a new MainActivity can only fill the list from the cache, and it
        // also shows the no-internet toast.
        Host.online(false);
        Activity offline = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Host.idleUntil(() -> true);
        assertEquals(7, list(offline, SponsorsFragments.class).getAdapter().getItemCount());
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // back online, a pull and then the next page: every sponsor once, in order
        Host.online(true);
        RecyclerView back = list(offline, SponsorsFragments.class);
        // Back online, the pull reloads page 1 and the scroll loads page 2. The ids must match the
        // first list's ids exactly, in the same order, with no sponsor doubled by the merge of
        // cached and fresh rows.
        Host.pull(back);
        Host.scrollDown(back);
        Host.idleUntil(() -> back.getAdapter().getItemCount() == 7);
        assertEquals(ids(((SponsorsAdapter) list.getAdapter()).getData(), Sponsor::getId),
                ids(((SponsorsAdapter) back.getAdapter()).getData(), Sponsor::getId));
        // The cached seven rows are laid out first; the server's first page then replaces them,
        // leaving five.
        Activity again = openCached(MainActivity.class, null);
        RecyclerView fresh = list(again, SponsorsFragments.class);
        Host.idleUntil(() -> fresh.getAdapter().getItemCount() == 5);

        // Because the replaced rows leave the visible ones as they were, page 2 comes only with a
        // scroll here and not at once.
        Host.scrollDown(fresh);
        Host.idleUntil(() -> fresh.getAdapter().getItemCount() == 7);
        // A pull returns the list to the first page, and the cache is cut back to those five rows
        // as well.
        Host.pull(fresh);
        assertEquals(5, fresh.getAdapter().getItemCount());
        assertEquals(5, ListSponsor.getList(DBHelper.getListItems("list_sponsors")).getResults().size());
    }

    /**
     * Checks that the Me page shows the server's counts, opens the avatar dialog, and re-reads the
     * server when it comes back from the editor. It also checks that an avatar missing at login is
     * fetched at the next start.
     */
    @Test
    public void mePageShowsTheUserItsAvatarAndOpensTheEditorThenRefreshes() throws Exception {
        // The second user is signed up first so that the logged-in user has someone new to follow.
        JSONObject other = Host.signUp();
        Activity main = Host.login("241234567", "1234");
        JSONObject me = api("GET", "users/me/", null).getJSONObject("results");
        Host.tab(main, 2);
        View page = Host.fragment(main, MeFragment.class).getView();
        assertEquals("Kofi Mensah", Host.text(page, R.id.user_name));
        // Counts are compared as the server's numbers turned into strings, since the views show
        // them as plain text.
        assertEquals(me.getString("num_of_followers"), Host.text(page, R.id.num_followers));
        assertEquals(me.getString("num_of_following"), Host.text(page, R.id.num_following));
        assertEquals(me.getString("num_of_polls"), Host.text(page, R.id.total_poll));

        page.findViewById(R.id.user_avatar).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog avatar = ShadowDialog.getLatestDialog();
        assertEquals("Me: Kofi Mensah", Host.text(avatar.getWindow().getDecorView(), R.id.desc_1));
        // width() gives -1 until a bitmap is set, so this waits for the avatar image itself to
        // load, 320 pixels wide.
        Host.idleUntil(() -> width((ImageView) avatar.findViewById(R.id.image)) == 320);
        avatar.findViewById(R.id.btn_close).performClick();

        String path = "users/" + me.getLong("id") + "/";
        // The follow is made on the server directly, so only a re-read by the page can show it.
        api("POST", path + "follow/", new JSONObject().put("user_id", other.getLong("id")).toString());
        // Pausing main before the editor opens and resuming it after the editor finishes makes
        // main go through its return to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        page.findViewById(R.id.btn_edit_profile).performClick();
        Activity edit = Host.follow(main);
        assertTrue(edit instanceof EditUserProfileActivity);
        edit.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        String following = String.valueOf(me.getInt("num_of_following") + 1);
        // The page shows the server's new count after the return, for example 3 following becomes
        // "4".
        Host.idleUntil(() -> Host.text(page, R.id.num_following).equals(following));
        // The server outlives this test, so the follow is undone to keep the seed user's counts
        // for other tests.
        api("POST", path + "unfollow/", new JSONObject().put("user_id", other.getLong("id")).toString());

        // on a fresh install, an avatar that the login could not fetch, there at the next start, comes
        // from the server
        String url = GlobalVars.S3_URL + "afrimus-media/avatars/late" + other.getLong("id") + ".png";
        // The second user's avatar is set to an address under the S3 URL where no file has been
        // stored yet.
        Host.call("POST", "users/upload_avatar_url/", other.getString("auth_token"), new JSONObject().put("avatar", url).toString());
        // Resets the app to a fresh install in the middle of the test, so the next login starts
        // with an empty store.
        Host.server();
        // substring(4) strips the "+233" prefix, leaving the national digits the login screen
        // expects.
        Host.login(other.getString("phone_number").substring(4), "2468");
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        // The upload needs the server's access key in an AWS signature header; a 200 answer shows
        // the image was stored under the avatar's address.
        put.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + StubServer.ACCESS_KEY + "/s3");
        put.setDoOutput(true);
        try (InputStream in = new URL(GlobalVars.S3_URL + "media/teal.png").openStream(); OutputStream out = put.getOutputStream()) {
            out.write(in.readAllBytes());
        }
        assertEquals(200, put.getResponseCode());
        // A new start from the home screen, which now finds the avatar that the login could not
        // fetch.
        Activity next = Host.start(null);
        Host.tab(next, 2);
        ImageView shown = Host.fragment(next, MeFragment.class).getView().findViewById(R.id.user_avatar);
        Host.idleUntil(() -> width(shown) == 320);
    }

    /**
     * Checks that the editor's checks stop empty names and future birthdays without a request, and
     * that two later updates reach the server.
     */
    @Test
    public void editProfileTwiceAfterAnEmptyNameAndAFutureBirthday() throws Exception {
        Activity edit = editor(Host.signUp());
        EditText first = (EditText) edit.findViewById(R.id.first_name);
        EditText dob = (EditText) edit.findViewById(R.id.date_of_birth);
        assertEquals("05 May 1995", dob.getText().toString());

        // With the first name empty, pressing Update sets the field error and shows no progress
        // dialog, so no request is sent.
        edit.findViewById(R.id.btn_update).performClick();
        assertEquals("Field is required", first.getError().toString());
        assertFalse(busy());

        // Month 2 counts from 0, so this picks 14 March of next year. The future date is refused,
        // and the field keeps the stored birthday.
        Host.pickDate(edit, Calendar.getInstance().get(Calendar.YEAR) + 1, 2, 14);
        assertEquals(edit.getString(R.string.dob_incorrect), dob.getError().toString());
        assertEquals("05 May 1995", dob.getText().toString());

        first.setText("Esi");
        ((EditText) edit.findViewById(R.id.last_name)).setText("Badu");
        update(edit);
        JSONObject me = api("GET", "users/me/", null).getJSONObject("results");
        assertEquals("Esi Badu 1995-05-05", me.getString("first_name") + " " + me.getString("last_name") + " " + me.getString("birthday"));
        // The update is written to the local store as well as to the server.
        assertEquals("Esi", DBHelper.getUser().getFirst_name());

        // pickDate returns the date the picker opened on, with the month from 0: "1995-4-5" is 5
        // May 1995. Picking 1991, month 6, day 20 shows "20 Jul 1991".
        assertEquals("1995-4-5", Host.pickDate(edit, 1991, 6, 20));
        assertEquals("20 Jul 1991", dob.getText().toString());
        // Reopened, the picker starts on the date picked before, not on the stored birthday.
        assertEquals("1991-6-20", Host.pickDate(edit, 1991, 6, 20));
        edit.findViewById(R.id.radio_female).performClick();
        update(edit);
        me = api("GET", "users/me/", null).getJSONObject("results");
        assertEquals("1991-07-20 F", me.getString("birthday") + " " + me.getString("gender"));
    }

    /**
     * Checks that a second press of Update with nothing changed sends no request, and that a
     * changed phone number becomes the user's login.
     */
    @Test
    public void onlyAChangeToAStoredFieldSendsTheProfile() throws Exception {
        Activity main = Host.login(Host.signUp().getString("phone_number").substring(4), "2468");
        Activity edit = editor(main);
        String phone = Host.newPhone();
        ((EditText) edit.findViewById(R.id.first_name)).setText("Kwame");
        ((EditText) edit.findViewById(R.id.last_name)).setText("Asante");
        ((EditText) edit.findViewById(R.id.mobile_no)).setText("+233" + phone);
        update(edit);
        edit.finish();

        // the editor opens again on the new number, and a change to the last name alone keeps it
        edit = editor(main);
        // The editor reopens on the number the server now holds.
        assertEquals("+233" + phone, ((EditText) edit.findViewById(R.id.mobile_no)).getText().toString());
        ((EditText) edit.findViewById(R.id.last_name)).setText("Mensah");
        update(edit);
        assertEquals("+233" + phone, api("GET", "users/me/", null).getJSONObject("results").getString("phone_number"));
        // Nothing has changed since the last update, so no progress dialog appears and no request
        // is sent.
        edit.findViewById(R.id.btn_update).performClick();
        assertFalse(busy());

        edit.findViewById(R.id.radio_female).performClick();
        update(edit);
        assertEquals("F", api("GET", "users/me/", null).getJSONObject("results").getString("gender"));
        edit.findViewById(R.id.btn_update).performClick();
        assertFalse(busy());
        // Logging in with the new number shows that the server changed the user's phone.
        assertTrue(Host.login(phone, "2468") instanceof MainActivity);
    }

    /**
     * Checks that the avatar and then the cover are each cropped, uploaded under the avatar
     * bucket, stored on the server and in the local store, and shown again afterwards.
     */
    @Test
    public void avatarThenCoverGoToS3AndComeBack() throws Exception {
        JSONObject user = Host.signUp();
        Activity main = Host.login(user.getString("phone_number").substring(4), "2468");
        // Pausing main here lets the resume at the end bring the Me page back with the new avatar
        // and name.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity edit = editor(main);
        String bucket = GlobalVars.S3_URL + "afrimus-media/NEW_CACHES/AVATARS/";

        // The upload is square with the picked image's shorter side: 300x200 gives 200x200 and,
        // below, 400x300 gives 300x300.
        pickAndCrop(edit, R.id.user_avatar_btn, 300, 200);
        Host.idleUntil(() -> !busy());
        String avatar = DBHelper.getUser().getAvatar();
        assertTrue(avatar, avatar.startsWith(bucket));
        assertEquals(avatar, api("GET", "users/me/", null).getJSONObject("results").getString("avatar"));
        assertEquals("200x200", size(fetch(avatar)));

        pickAndCrop(edit, R.id.user_cover_btn, 400, 300);
        Host.idleUntil(() -> !busy());
        String cover = DBHelper.getUser().getBackground_image();
        assertTrue(cover, cover.startsWith(bucket));
        assertEquals(cover, api("GET", "users/me/", null).getJSONObject("results").getString("background_image"));
        assertEquals("300x300", size(fetch(cover)));
        Host.idleUntil(() -> width((ImageView) edit.findViewById(R.id.cover_image)) == 300);

        ((EditText) edit.findViewById(R.id.first_name)).setText("Yaw");
        ((EditText) edit.findViewById(R.id.last_name)).setText("Boateng");
        // A later text update must keep the uploaded avatar and cover addresses in the local
        // store, not overwrite them with older values.
        update(edit);
        User stored = DBHelper.getUser();
        assertEquals(avatar + " " + cover, stored.getAvatar() + " " + stored.getBackground_image());

        edit.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        View page = Host.fragment(main, MeFragment.class).getView();
        page.findViewById(R.id.user_avatar).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.image) != null);
        ImageView shown = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image);
        Host.idleUntil(() -> width(shown) == 200);
        assertEquals("Me: Yaw Boateng", Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.desc_1));
    }

    /**
     * Checks that a profile never seen cannot be followed offline, and that Follow and Following
     * toggle the server's is_friend flag.
     */
    @Test
    public void anotherUsersProfileFollowThenUnfollow() throws Exception {
        Activity main = Host.login("241234567", "1234");
        // offline, a profile never seen has nothing to follow yet
        Host.online(false);
        // Offline, the profile has neither server data nor a cached copy, so its follow button
        // stays disabled.
        assertFalse(profile(main, 2).findViewById(R.id.btn_follow_unfollow).isEnabled());
        Host.online(true);
        Activity profile = profile(main, 2);
        Host.idleUntil(() -> Host.text(profile.getWindow().getDecorView(), R.id.user_name).equals("Ama Owusu"));
        JSONObject ama = api("GET", "users/2/", null);
        assertEquals("Follow", Host.text(profile.getWindow().getDecorView(), R.id.btn_follow_unfollow));
        assertEquals(ama.getString("num_of_followers"), Host.text(profile.getWindow().getDecorView(), R.id.num_followers));

        TextView button = (TextView) profile.findViewById(R.id.btn_follow_unfollow);
        button.performClick();
        Host.idleUntil(() -> button.getText().toString().equals("Following"));
        assertTrue(api("GET", "users/2/", null).getBoolean("is_friend"));
        button.performClick();
        Host.idleUntil(() -> button.getText().toString().equals("Follow"));
        assertFalse(api("GET", "users/2/", null).getBoolean("is_friend"));
    }

    /**
     * Checks that the follow label comes from the server, or offline from the cached profile, and
     * that a follow the server refuses leaves the label as it was.
     */
    @Test
    public void followLabelComesFromTheServerOrTheCacheAndAFailedFollowKeepsIt() throws Exception {
        Activity main = Host.login("241234567", "1234");
        // The follow is made on the server directly, so the label can only come from the profile's
        // request.
        api("POST", "users/1/follow/", "{\"user_id\": 2}");
        Activity profile = profile(main, 2);
        Host.idleUntil(() -> Host.text(profile.getWindow().getDecorView(), R.id.btn_follow_unfollow).equals("Following"));
        api("POST", "users/1/unfollow/", "{\"user_id\": 2}");

        // The server has unfollowed by now, yet offline the label comes from the copy cached at
        // the last visit, so it still reads "Following".
        Host.online(false);
        Activity cached = profile(main, 2);
        assertEquals("Following", Host.text(cached.getWindow().getDecorView(), R.id.btn_follow_unfollow));
        assertEquals("Ama Owusu", Host.text(cached.getWindow().getDecorView(), R.id.user_name));
        Host.online(true);

        Activity own = profile(main, 1);
        TextView button = (TextView) own.findViewById(R.id.btn_follow_unfollow);
        Host.idleUntil(() -> Host.text(own.getWindow().getDecorView(), R.id.user_name).equals("Kofi Mensah"));
        // The server refuses a user following itself; the toast shows its message, and the label
        // stays "Follow".
        button.performClick();
        Host.idleUntil(() -> "You cannot follow yourself.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Follow", button.getText().toString());
    }

    /**
     * Checks that pushes count up, that opening one goes through the launcher to the notifications
     * list, that the count is cleared, and that a user row opens that user's profile.
     */
    @Test
    public void pushesCountUpAndAnOpenedOneShowsTheNotificationsPageByPage() throws Exception {
        Host.login("241234567", "1234");
        // The received and opened handlers are the ones the app gave the OneSignal builder at
        // login, read out by reflection.
        OneSignal.Builder init = OneSignal.getCurrentOrNewInitBuilder();
        OneSignal.NotificationReceivedHandler received = (OneSignal.NotificationReceivedHandler)
                Host.field(OneSignal.Builder.class, "mNotificationReceivedHandler").get(init);
        OneSignal.NotificationOpenedHandler opened = (OneSignal.NotificationOpenedHandler)
                Host.field(OneSignal.Builder.class, "mNotificationOpenedHandler").get(init);
        received.notificationReceived(push("Ama liked your poll"));
        received.notificationReceived(push("Ama shared your poll"));
        // Each received push adds one to the stored counter, so two pushes give 2.
        assertEquals(2, counter());

        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = push("Ama shared your poll");
        opened.notificationOpened(result);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), start.getComponent().getClassName());
        // Two steps: Host.start returns the screen the launcher opens for the push, and follow
        // then opens the notifications screen that screen starts.
        Activity notes = Host.follow(Host.start(start));
        assertTrue(notes instanceof NotificationActivity);
        assertEquals(0, counter());

        int count = api("GET", "notifications/", null).getInt("count");
        RecyclerView list = (RecyclerView) notes.findViewById(R.id.recycler_view);
        // In landscape, the first page leaves the list's end in view, so every page loads without
        // a scroll until the list holds the server's full count.
        Host.idleUntil(() -> list.getAdapter().getItemCount() == count);
        assertTrue(Host.texts(list).contains("started following you"));
        Host.scrollDown(list);
        assertTrue(Host.texts(list).contains("Welcome to Afrimus: your weekly poll summary is ready"));

        list.scrollToPosition(0);
        Host.idleUntil(() -> true);
        row(list, "started following you").performClick();
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        // The profile screen gets the notification's user as a long "user_id" extra, here 2.
        assertEquals(2L, open.getLongExtra("user_id", -1));
    }

    /**
     * Checks that notifications page on after a failed second page, come back from the cache
     * offline, refresh to the first page on a pull, and open a screen only from rows about a user.
     */
    @Test
    public void notificationsComeBackFromTheCacheRefreshAndOnlyUserRowsOpen() throws Exception {
        Activity main = Host.login("241234567", "1234");
        Intent intent = new Intent(main, NotificationActivity.class);
        // the second page fails while the server is down: no spinner stays, and a scroll loads it,
        // appended
        Runnable up = Host.downAt("notifications/?page=2");
        Activity notes;
        try {
            notes = Robolectric.buildActivity(NotificationActivity.class, intent).setup().visible().get();
            Host.idleUntil(() -> "Service unavailable.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            up.run();
        }
        int count = api("GET", "notifications/", null).getInt("count");
        RecyclerView list = (RecyclerView) notes.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> true);
        assertEquals(5, list.getAdapter().getItemCount());
        List<String> told = Host.told(list.getAdapter());
        Host.scrollDown(list);
        Host.idleUntil(() -> list.getAdapter().getItemCount() == count);
        // With count notifications on the server, the list removes one row at index 5 and then
        // inserts the remaining count - 5 rows at 5.
        assertEquals(Arrays.asList("-5,1", "+5," + (count - 5)), told.subList(told.size() - 2, told.size()));
        // The cache now holds every notification, which the offline start below relies on.
        assertEquals(count, cachedNotifications());

        Host.online(false);
        RecyclerView cached = (RecyclerView) Robolectric.buildActivity(NotificationActivity.class, intent).setup().visible().get()
                .findViewById(R.id.recycler_view);
        Host.idleUntil(() -> true);
        assertEquals(count, cached.getAdapter().getItemCount());
        // back online, a pull and then the next page: every notification once, in order
        Host.online(true);
        Host.pull(cached);
        Host.scrollDown(cached);
        Host.idleUntil(() -> cached.getAdapter().getItemCount() == count);
        // After the pull and the scroll, the ids must match the first list's ids, in the same
        // order, with none doubled.
        assertEquals(ids(((NotificationAdapter) list.getAdapter()).getData(), Notification::getId),
                ids(((NotificationAdapter) cached.getAdapter()).getData(), Notification::getId));
        Activity again = openCached(NotificationActivity.class, intent);
        RecyclerView fresh = (RecyclerView) again.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> fresh.getAdapter().getItemCount() == 5);
        // The first page replaced the cached rows, so both the list and the cache are cut back to
        // five.
        assertEquals(5, cachedNotifications());

        row(fresh, "commented on your poll").performClick();
        // Rows that are not about a user start no activity.
        assertNull(shadowOf(again).getNextStartedActivity());
        Host.scrollDown(fresh);
        Host.idleUntil(() -> fresh.getAdapter().getItemCount() == count);
        // The first scroll loads the rest; the second brings the last row into view so row() can
        // find it.
        Host.scrollDown(fresh);
        row(fresh, "Welcome to Afrimus: your weekly poll summary is ready").performClick();
        assertNull(shadowOf(again).getNextStartedActivity());

        Host.pull(fresh);
        assertEquals(5, fresh.getAdapter().getItemCount());
        assertEquals(5, cachedNotifications());
    }

    /**
     * Opens the screen with its cached rows laid out before the server's answer lands, as a phone's
     * network is slower than a frame (a first page that replaces them leaves the visible rows as they are).
     */
    private static Activity openCached(Class<? extends Activity> type, Intent intent) {
        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
        queue.stop();
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        Host.idleUntil(() -> true);
        queue.start();
        return activity;
    }

    private static int cachedNotifications() {
        // The cached notifications are stored as JSON in the local store; Gson parses them, and
        // the size of the results list is returned.
        return new Gson().fromJson(DBHelper.getListNotifications(), ListNotification.class).getResults().size();
    }

    private static Activity profile(Activity from, long id) {
        // The user id goes in as a long extra, which the profile screen reads under "user_id".
        Intent intent = new Intent(from, UserProfileActivity.class).putExtra("user_id", id);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().visible().get();
    }

    private static Activity editor(JSONObject user) throws Exception {
        // Logs in with the national digits, after the 4-character "+233" prefix, and the PIN that
        // Host.signUp gives every new user.
        return editor(Host.login(user.getString("phone_number").substring(4), "2468"));
    }

    /** Opens the profile editor from the Me page's "edit profile" button. */
    private static Activity editor(Activity main) {
        // Tab 2 is the page holding MeFragment; Host.fragment throws if that fragment is not
        // attached.
        Host.tab(main, 2);
        Host.fragment(main, MeFragment.class).getView().findViewById(R.id.btn_edit_profile).performClick();
        return Host.follow(main);
    }

    /** Presses Update and waits until the server's answer closes the progress dialog. */
    private static void update(Activity edit) {
        edit.findViewById(R.id.btn_update).performClick();
        // The request is not answered within the click, so the progress dialog must already be
        // showing here; otherwise the update never started.
        assertTrue(busy());
        Host.idleUntil(() -> !busy());
        assertEquals(edit.getString(R.string.user_updated), ShadowToast.getTextOfLatestToast());
    }

    private static boolean busy() {
        // Only the latest dialog is looked at, whatever kind it is, and only whether it is still
        // showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The host's part of picking an image: the permission grant, the chooser's answer, then the cropper's "Crop". */
    private static void pickAndCrop(Activity edit, int button, int width, int height) throws Exception {
        edit.findViewById(button).performClick();
        // A permission request, if one was made, is answered as granted, as the system would after
        // the user allowed it, so the chooser can start.
        if (shadowOf(edit).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(edit).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            edit.onRequestPermissionsResult(shadowOf(edit).getLastRequestedPermission().requestCode, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The file name carries the width, so the avatar and cover pictures do not overwrite each
        // other in the cache directory.
        File png = new File(edit.getCacheDir(), "picked" + width + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's answer is the picked file's URI, and the screen then starts the cropper
        // for a result.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent cropping = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().visible().get();
        // The first Button found in the cropper's window is taken as its Crop button, which the
        // assertion checks.
        Button cropButton = Host.find((ViewGroup) crop.getWindow().getDecorView(), Button.class);
        assertEquals("Crop", cropButton.getText().toString());
        cropButton.performClick();
        // The cropper's own result code and intent are handed back to the editor, which then
        // starts the upload.
        shadowOf(edit).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(busy());
    }

    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static int width(ImageView view) {
        // Returns -1 while the view holds no bitmap, so waits can compare against a real width.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static OSNotification push(String body) {
        OSNotification n = new OSNotification();
        n.payload = new OSNotificationPayload();
        n.payload.title = "Afrimus";
        n.payload.body = body;
        return n;
    }

    private static int counter() {
        // Reads the counter the app keeps in its "afrimus_db" preferences, 0 when none is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("afrimus_db", Context.MODE_PRIVATE)
                .getInt("notification_counter", 0);
    }

    /** The server's own answer, as the logged-in user. */
    private static JSONObject api(String method, String path, String body) throws Exception {
        // Uses the token that the last login stored, so the answers are the logged-in user's own.
        return Host.call(method, path, GlobalVars.TOKEN, body);
    }

    /** The ids of a list's rows, in order. */
    private static <T> List<Long> ids(List<T> rows, Function<T, Long> id) {
        List<Long> ids = new ArrayList<>();
        for (T row : rows) {
            // Rows with no data are kept as null, so their positions count in the comparison as
            // well.
            ids.add(row == null ? null : id.apply(row));
        }
        return ids;
    }

    private static View row(RecyclerView list, String text) {
        // Only rows currently laid out are searched, so callers scroll the wanted row into view
        // first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.texts(list));
    }

    private static RecyclerView list(Activity main, Class<? extends Fragment> type) {
        // The first RecyclerView found depth first in the fragment's view.
        return Host.find((ViewGroup) Host.fragment(main, type).getView(), RecyclerView.class);
    }
}
