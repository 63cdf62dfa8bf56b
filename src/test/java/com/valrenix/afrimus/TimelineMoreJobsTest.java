/*
 * Exercises the logged-in main screen under Robolectric against a stub server: sharing, audio
 * survey playback and voting, links and image downloads, search paging, SMS votes and paid polls.
 * Each test logs in through Host and waits for the home list. It then finds polls by id through
 * helpers that scroll the RecyclerView until the poll's page, with its ad row (id 900), has
 * loaded. The helpers look rows up again on every call because scrolling, refreshing and voting
 * rebind them. Failures are forced by taking the shared StubServer down, or by briefly pointing
 * GlobalVars.BASE_URL at an unreachable address, and both are restored before the test goes on.
 */
package com.valrenix.afrimus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenix.afrimus.activities.SearchableActivity;
import com.valrenix.afrimus.activities.SmsPollVoteActivity;
import com.valrenix.afrimus.activities.ViewLinkActivity;
import com.valrenix.afrimus.adapters.TimelineAllRecyclerAdapter;
import com.valrenix.afrimus.android_services.SmsSentService;
import com.valrenix.afrimus.fragments.TimelineAllFragment;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.PollChoice;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, audio, links and images, search, SMS and paid polls, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TimelineMoreJobsTest {
    /**
     * Stub server set before each test; only the search test toggles it down and up directly, the
     * others go through Host.whileDown.
     */
    private StubServer server;

    /**
     * Runs before each test so every test starts from the server Host supplies.
     */
    @Before
    public void freshInstall() {
        server = Host.server();
    }

    @Test
    public void shareHandsEachPollToTheChooser() {
        Activity main = Host.login("241234567", "1234");
        RecyclerView list = home(main);
        // A poll without a link shares only its question; poll 106 shares its question, a newline,
        // then its link.
        assertEquals(poll(list, 101).getQuestion(), shared(main, list, 101));
        assertEquals(poll(list, 106).getQuestion() + "\nhttps://www.example.com/cinema", shared(main, list, 106));
    }

    @Test
    public void audioSurveyPlaysSwitchesSongsAndVotes() throws Exception {
        // Signs up a new account and logs in with the returned phone number minus its first four
        // characters, so the audio survey starts unvoted.
        RecyclerView list = home(Host.login(Host.signUp().getString("phone_number").substring(4), "2468"));
        // Registers playable media for every song of poll 108 before its row is bound, so playback
        // can prepare.
        audioCard(list);
        assertFalse(Host.texts(row(list, 108)).contains("You have voted"));
        play(list, 0);
        // A rising progress bar shows the first song is actually playing, not just preparing.
        Host.idleUntil(() -> progress(list) > 0);
        String left = timer(list, 0);
        // The remaining-time text changing proves the countdown ticks.
        Host.idleUntil(() -> !timer(list, 0).equals(left));
        // Starting a second song must stop the first: its timer clears and its icon goes back to
        // play, while the new song shows pause.
        play(list, 1);
        assertEquals("", timer(list, 0));
        assertEquals(R.drawable.ic_play_arrow_white_24px, icon(list, 0));
        assertEquals(R.drawable.ic_pause_white_24px, icon(list, 1));
        // Tapping the radio of the playing song casts the vote for that choice.
        tap(list, 1, R.id.radio_choice);
        Host.idleUntil(() -> poll(list, 108).getHas_voted());
        assertTrue(Host.texts(row(list, 108)).contains("Results so far"));
        // After voting, the choice list shows results; child 1 is the result row for the choice
        // just voted.
        View voted = ((RecyclerView) row(list, 108).findViewById(R.id.trending_all_recycler_view_radio)).getChildAt(1);
        assertEquals("Jingle C", ((TextView) voted.findViewById(R.id.ans_choice)).getText().toString());
        assertTrue(((TextView) voted.findViewById(R.id.ans_percentage)).getText().toString().endsWith("%"));
        // The user's own pick is marked by this image.
        assertEquals(View.VISIBLE, voted.findViewById(R.id.image_user_vote).getVisibility());
    }

    @Test
    public void anotherSongLoadsAfterAPauseAnEndOrAFailedVote() throws Exception {
        RecyclerView list = home(Host.login(Host.signUp().getString("phone_number").substring(4), "2468"));
        audioCard(list);
        play(list, 0);
        // Tapping the same button while playing pauses.
        tap(list, 0, R.id.img_play_pause); // a pause, then another song
        String paused = timer(list, 0);
        // One idle second of looper time with no timer change shows playback really paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, timer(list, 0));
        assertEquals(R.drawable.ic_play_arrow_white_24px, icon(list, 0));
        play(list, 2);
        // The registered media lasts 3000 ms, so waiting lets the song reach its end, which clears
        // its timer.
        Host.idleUntil(() -> timer(list, 2).isEmpty()); // the song's end, then another song
        play(list, 1);

        // a vote on the playing poll that fails (the server out of reach), then another song
        String api = GlobalVars.BASE_URL;
        // Every request built from here on fails to connect; the real URL is restored right after
        // the tap so later requests reach the stub server again.
        GlobalVars.BASE_URL = "http://127.0.0.1:9/api/";
        tap(list, 1, R.id.radio_choice);
        GlobalVars.BASE_URL = api;
        // Waits for the failed vote to finish and for the song list to be rebound, so the next
        // checks read the new row.
        Host.idleUntil(() -> !poll(list, 108).isVoting() && song(list, 0) != null);
        // A failed vote stops playback of the song it was cast on.
        assertEquals("", timer(list, 1));
        assertEquals(R.drawable.ic_play_arrow_white_24px, icon(list, 1));
        play(list, 0);

        // a pull to refresh pauses it and replaces the card: the same song resumes on the new card, then pauses
        Host.pull(list);
        // The refresh replaced the card, so media is registered again and row 108 is looked up
        // afresh.
        audioCard(list);
        // On the new card the play button resumes the same song; the icon switches to pause at
        // once, before the timer shows.
        tap(list, 0, R.id.img_play_pause);
        assertEquals(R.drawable.ic_pause_white_24px, icon(list, 0));
        Host.idleUntil(() -> !timer(list, 0).isEmpty());
        String resumed = timer(list, 0);
        Host.idleUntil(() -> !timer(list, 0).equals(resumed));
        tap(list, 0, R.id.img_play_pause);
        assertEquals(R.drawable.ic_play_arrow_white_24px, icon(list, 0));
    }

    @Test
    public void linksAndImagesOpenTheLinkScreenAndTheDownloadManager() {
        Activity main = Host.login("241234567", "1234");
        RecyclerView list = home(main);

        Poll linked = poll(list, 106);
        // Clicking a poll with a link opens the link screen with that link in the URL extra.
        row(list, 106).findViewById(R.id.card_view).performClick();
        assertEquals(linked.getLink(), opened(main).getStringExtra("URL"));
        // Exactly one screen was started by the card click, since getNextStartedActivity consumed
        // it.
        assertNull(shadowOf(main).getNextStartedActivity());
        row(list, 106).findViewById(R.id.csp_image).performClick();
        assertEquals(linked.getLink(), opened(main).getStringExtra("URL"));

        // Row 900 is the ad; its action opens the ad's own link.
        row(list, 900).findViewById(R.id.ads_action).performClick();
        Intent ad = opened(main);
        assertEquals("https://www.example.com/kente-bank", ad.getStringExtra("URL"));
        // Launches the link screen with the same intent to check its WebView loads the passed URL.
        Activity page = Robolectric.buildActivity(ViewLinkActivity.class, ad).setup().get();
        assertEquals(ad.getStringExtra("URL"), shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        TextView question = row(list, 101).findViewById(R.id.csc_question);
        // Tapping the URL inside the question text opens it, not the card's link.
        touchText(question, "https://www.example.com/recipes");
        assertEquals("https://www.example.com/recipes", opened(main).getStringExtra("URL"));

        // Each image save below must enqueue exactly one request here, checked by the total at the
        // end.
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        Poll yesNo = poll(list, 104);
        // The yes/no poll's image and its preview button both open the image viewer, whose save
        // downloads the poll's image.
        row(list, 104).findViewById(R.id.image_yes_no).performClick();
        saveImage(main, yesNo.getImage());
        row(list, 104).findViewById(R.id.img_preview_yn).performClick();
        saveImage(main, yesNo.getImage());
        Poll images = poll(list, 103);
        RecyclerView choices = row(list, 103).findViewById(R.id.trending_all_recycler_view_radio);
        // For a poll with image choices, the preview of the second choice saves that choice's
        // image.
        choices.getChildAt(1).findViewById(R.id.img_preview).performClick();
        saveImage(main, images.getPoll_choices().get(1).getImage());
        // Three saves, three download requests: no save enqueued twice.
        assertEquals(3, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void searchPagesToTheLastPageAndANewQueryReplacesTheResults() throws Exception {
        Activity main = Host.login("201234567", "5678");
        Toolbar toolbar = main.findViewById(R.id.app_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // The search item is handled by the screen, which returns true.
        assertTrue(main.onOptionsItemSelected(item));
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        // The query is only typed, not submitted, so the intent below carries it instead.
        searchView.setQuery("e", false);
        // Robolectric's SearchManager knows no searchable activity, so the host sends what the system would.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(main, SearchableActivity.class)
                .putExtra(SearchManager.QUERY, searchView.getQuery().toString());
        // a search while the server is down leaves no spinner; a pull tries it again
        server.down(true);
        ActivityController<SearchableActivity> controller;
        try {
            controller = Robolectric.buildActivity(SearchableActivity.class, search).setup().visible();
            Host.idleUntil(() -> "Service unavailable.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.down(false);
        }
        RecyclerView list = controller.get().findViewById(R.id.trending_all_recycler_view);
        TimelineAllRecyclerAdapter adapter = (TimelineAllRecyclerAdapter) list.getAdapter();
        // An always-true condition idles once so any pending work settles before the count is
        // read.
        Host.idleUntil(() -> true);
        // The failed search shows no results and does not retry on its own.
        assertEquals(0, adapter.getItemCount());
        Host.pull(list);
        // Null entries are loading placeholders the helpers skip, so this waits until the fifth
        // entry of the first page is a real poll.
        Host.idleUntil(() -> adapter.getItemCount() == 5 && adapter.getData(4) != null);
        // Scrolls 3000 px per pass until more than the first page has loaded and the last entry is
        // a real poll, not a trailing placeholder.
        Host.idleUntil(() -> {
            list.scrollBy(0, 3000);
            return adapter.getItemCount() > 5 && adapter.getData(adapter.getItemCount() - 1) != null;
        });
        int all = adapter.getItemCount();
        // Every result on every page matches the query, compared case-insensitively.
        for (int i = 0; i < all; i++) {
            assertTrue(adapter.getData(i).getQuestion().toLowerCase().contains("e"));
        }
        // Scrolling past the end loads nothing more: the count stays and the last entry stays
        // real.
        list.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(all, adapter.getItemCount());
        assertTrue(adapter.getData(all - 1) != null);

        // A new query on the same screen replaces the results rather than appending, leaving only
        // poll 108, and becomes the title.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jingle"));
        Host.idleUntil(() -> adapter.getItemCount() == 1 && adapter.getData(0).getId() == 108);
        assertEquals("jingle", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void smsVotesAreSentCountedAndAddedToTheTimeline() throws Exception {
        Activity main = Host.login("241234567", "1234");
        RecyclerView list = home(main);
        // Vote counts before any SMS, for choices 0 and 1 of poll 109.
        int kwame = poll(list, 109).getPoll_choices().get(0).getNum_of_votes();
        int efua = poll(list, 109).getPoll_choices().get(1).getNum_of_votes();

        SmsPollVoteActivity sms = smsScreen(main, list, 109, 0);
        EditText quantity = sms.findViewById(R.id.sms_quantity);
        // An empty quantity and a zero quantity each set their own error on the field and send
        // nothing.
        quantity.setText("");
        sms.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter the number of SMS", quantity.getError().toString());
        quantity.setText("0");
        sms.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter a valid number of SMS", quantity.getError().toString());
        // The total updates as the quantity is typed, before any submit.
        quantity.setText("2");
        assertEquals("Total: 1.0", ((TextView) sms.findViewById(R.id.sms_total)).getText().toString());
        // The first valid submit asks for SEND_SMS; the test grants it and replays the result, as
        // Robolectric does not deliver it.
        sms.findViewById(R.id.btn_submit).performClick();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(sms).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        sms.onRequestPermissionsResult(shadowOf(sms).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The negative button cancels this confirmation so the outage case below starts from a
        // fresh submit.
        assertEquals("2 SMS \"ART KWAME\" will be sent to 1422 for a total of 1.0. Continue?", confirm(DialogInterface.BUTTON_NEGATIVE));
        // with the server down the credit check fails and the submit button comes back for another try
        submitWhileDown(sms);
        // A real send of 2 SMS, both reported sent, adds 2 votes to choice 0.
        sms.findViewById(R.id.btn_submit).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 SMS sent for Kwame", sendBatch(2, 2, "ART KWAME"));
        Host.idleUntil(() -> poll(list, 109).getPoll_choices().get(0).getNum_of_votes() == kwame + 2);

        // Choice 1, 3 SMS with 2 reported sent: only the 2 sent are counted, and choice 0 keeps
        // its earlier total.
        sms = smsScreen(main, list, 109, 1);
        ((EditText) sms.findViewById(R.id.sms_quantity)).setText("3");
        sms.findViewById(R.id.btn_submit).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 of 3 SMS sent, 1 not sent", sendBatch(3, 2, "ART EFUA"));
        Host.idleUntil(() -> poll(list, 109).getPoll_choices().get(1).getNum_of_votes() == efua + 2);
        assertEquals(kwame + 2, poll(list, 109).getPoll_choices().get(0).getNum_of_votes());
    }

    @Test
    public void paidPollOpensThePaymentPageAndCountsNoVote() {
        Activity main = Host.login("241234567", "1234");
        RecyclerView list = home(main);
        // Vote count of choice 1 before the payment flow.
        int votes = poll(list, 110).getPoll_choices().get(1).getNum_of_votes();
        SmsPollVoteActivity paid = smsScreen(main, list, 110, 1);
        assertEquals("Paid poll", paid.getSupportActionBar().getTitle());
        ((EditText) paid.findViewById(R.id.sms_quantity)).setText("2");
        // with the server down no payment page opens and the submit button comes back for another try
        submitWhileDown(paid);
        // While the server was down no payment page was started.
        assertNull(shadowOf(paid).peekNextStartedActivity());
        paid.findViewById(R.id.btn_submit).performClick();
        assertEquals("You will pay for 2 votes for \"Goal by Boateng\", a total of 2.00. Continue?",
                confirm(DialogInterface.BUTTON_POSITIVE));
        // After confirming with the server up, the app starts the payment page; Host.follow gives
        // that screen.
        Host.idleUntil(() -> shadowOf(paid).peekNextStartedActivity() != null);
        Activity page = Host.follow(paid);
        String url = page.getIntent().getStringExtra("URL");
        // The payment URL lives under GlobalVars.S3_URL plus "pay/", and the page is told to watch
        // its URL.
        assertTrue(url, url.startsWith(GlobalVars.S3_URL + "pay/"));
        assertTrue(page.getIntent().getBooleanExtra("HAS_URL_TO_WATCH", false));
        assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The SMS screen closes once the payment page opens.
        assertTrue(paid.isFinishing());
        // Opening the payment page counts no vote by itself.
        assertEquals(votes, poll(list, 110).getPoll_choices().get(1).getNum_of_votes());
    }

    // --- the home list and its rows

    private static RecyclerView home(Activity main) {
        // Waits for more than five items so the home list has loaded past its first few rows
        // before tests look for polls.
        RecyclerView list = Host.fragment(main, TimelineAllFragment.class).getView().findViewById(R.id.trending_all_recycler_view);
        Host.idleUntil(() -> list.getAdapter().getItemCount() > 5);
        return list;
    }

    /**
     * Linear search of the adapter data for the poll id, skipping null placeholders; returns -1
     * when the poll has not loaded yet.
     */
    private static int position(RecyclerView list, long id) {
        List<Poll> data = ((TimelineAllRecyclerAdapter) list.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null && data.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts ad entries, recognised by id 900; row uses a rise in this count to know a new page
     * has arrived.
     */
    private static int ads(RecyclerView list) {
        int ads = 0;
        for (Poll p : ((TimelineAllRecyclerAdapter) list.getAdapter()).getData()) {
            ads += p != null && p.getId() == 900 ? 1 : 0;
        }
        return ads;
    }

    /**
     * If the poll is not loaded yet, row scrolls until it is; the position is then read again
     * because loading shifts positions.
     */
    private static Poll poll(RecyclerView list, long id) {
        if (position(list, id) < 0) {
            row(list, id);
        }
        return ((TimelineAllRecyclerAdapter) list.getAdapter()).getData(position(list, id));
    }

    /**
     * Scrolls down until the poll's page has loaded, with its ad, then brings the poll's row on
     * screen and returns it. (A row bound before the ad came in keeps a stale poll position in its
     * choice list.)
     */
    private static View row(RecyclerView list, long id) {
        // Ad count before scrolling; the loop below waits until it rises.
        int ads = ads(list);
        if (position(list, id) < 0) {
            // Each pass scrolls 3000 px only while the poll is missing, then requires both the
            // poll and a new ad.
            Host.idleUntil(() -> {
                if (position(list, id) < 0) {
                    list.scrollBy(0, 3000);
                }
                return position(list, id) >= 0 && ads(list) > ads;
            });
        }
        // The position is recomputed on every pass, since pages or ads arriving can move the poll.
        Host.idleUntil(() -> {
            list.scrollToPosition(position(list, id));
            return list.findViewHolderForAdapterPosition(position(list, id)) != null;
        });
        // Idles once more so the row is fully bound before its view is returned.
        Host.idleUntil(() -> true);
        return list.findViewHolderForAdapterPosition(position(list, id)).itemView;
    }

    /** Taps the row's share and returns the text of what the app hands to the share chooser. */
    private static String shared(Activity main, RecyclerView list, long id) {
        row(list, id).findViewById(R.id.csc_shared).performClick();
        // Sharing starts a chooser wrapping a plain-text SEND intent; the helper returns that
        // intent's text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Consumes the next started screen and asserts it is the link screen, so each call checks one
     * new launch.
     */
    private static Intent opened(Activity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewLinkActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void touchText(TextView view, String text) {
        // Two characters into the match puts the touch inside the link's span rather than on its
        // first character.
        int offset = view.getText().toString().indexOf(text) + 2;
        int line = view.getLayout().getLineForOffset(offset);
        // x is the glyph position plus left padding; y is the middle of the text line plus top
        // padding, in view coordinates.
        float x = view.getLayout().getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (view.getLayout().getLineTop(line) + view.getLayout().getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms later at the same point form a tap on the text.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void saveImage(Activity main, String url) {
        // Waits for the image viewer dialog fragment tagged VIEW_IMAGE.
        Host.idleUntil(() -> ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("VIEW_IMAGE") != null);
        DialogFragment image = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("VIEW_IMAGE");
        Toolbar toolbar = image.getDialog().findViewById(R.id.my_toolbar);
        // The viewer's save action enqueues a download; the latest request must point at the
        // expected image URL.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(downloads).getRequestCount();
        DownloadManager.Request request = shadowOf(downloads).getRequest(count - 1);
        assertEquals(url, shadowOf(request).getUri().toString());
        // Dismissing and waiting until the tag is gone ensures the next save finds a new viewer,
        // not this one.
        image.dismiss();
        Host.idleUntil(() -> ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("VIEW_IMAGE") == null);
    }

    // --- the audio survey (poll 108)

    private static void audioCard(RecyclerView list) {
        for (PollChoice choice : poll(list, 108).getPoll_choices()) {
            // Each song gets a 3000 ms duration and a 100 ms preparation delay in
            // ShadowMediaPlayer, keyed by its audio source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(choice.getAudio()), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        row(list, 108);
    }

    /**
     * Songs are looked up by child index in the survey's inner list, which matches the choice
     * order while all are on screen.
     */
    private static View song(RecyclerView list, int index) {
        RecyclerView songs = row(list, 108).findViewById(R.id.trending_all_recycler_view_radio);
        return songs.getChildAt(index);
    }

    /**
     * Clicks a control of one song and idles once so its effects are applied before the caller
     * reads the row.
     */
    private static void tap(RecyclerView list, int index, int id) {
        song(list, index).findViewById(id).performClick();
        Host.idleUntil(() -> true);
    }

    /** Taps the song's play button and waits until it plays, its remaining time shown. */
    private static void play(RecyclerView list, int index) {
        tap(list, index, R.id.img_play_pause);
        Host.idleUntil(() -> !timer(list, index).isEmpty());
    }

    /**
     * Remaining-time text of a song; the tests rely on it being empty when that song is not
     * playing.
     */
    private static String timer(RecyclerView list, int index) {
        return ((TextView) song(list, index).findViewById(R.id.csc_song_duration)).getText().toString();
    }

    /**
     * Resource id the play/pause drawable was created from, so play and pause icons can be
     * compared.
     */
    private static int icon(RecyclerView list, int index) {
        return shadowOf(((android.widget.ImageView) song(list, index).findViewById(R.id.img_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private static int progress(RecyclerView list) {
        return ((ProgressBar) row(list, 108).findViewById(R.id.song_progress)).getProgress();
    }

    // --- SMS and paid polls

    private static SmsPollVoteActivity smsScreen(Activity main, RecyclerView list, long id, int choice) {
        // Uses the result list of an SMS or paid poll, whose choice radio opens the SMS vote
        // screen.
        RecyclerView choices = row(list, id).findViewById(R.id.poll_recycler_view_result);
        choices.getChildAt(choice).findViewById(R.id.radio_choice).performClick();
        return (SmsPollVoteActivity) Host.follow(main);
    }

    /** Submits and confirms while the server is down; the submit button comes back. */
    private static void submitWhileDown(Activity screen) {
        // Host.whileDown runs the submit and confirmation with the server down; afterwards the
        // submit button must be visible again.
        Host.whileDown(() -> {
            screen.findViewById(R.id.btn_submit).performClick();
            confirm(DialogInterface.BUTTON_POSITIVE);
        });
        assertTrue(screen.findViewById(R.id.btn_submit).isShown());
    }

    /** Clicks a button of the confirm dialog and returns its message. */
    private static String confirm(int button) {
        // Reads the message before clicking, since the click dismisses the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        Host.idleUntil(() -> true);
        return message;
    }

    /**
     * Runs the service the app started, lets the radio report each SMS (the first {@code ok} sent,
     * the rest failed), runs the service the receiver started and returns the final notification.
     */
    private static String sendBatch(int quantity, int ok, String message) throws Exception {
        // The app started a send service; its intent carries the quantity and the notification id
        // reused later.
        Application app = RuntimeEnvironment.getApplication();
        Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(quantity, send.getIntExtra("SMS_TOTAL_QUANTITY", 0));
        int id = send.getIntExtra(PrefManager.SMS_NOTIFICATION_ID, 0);
        SmsManager radio = SmsManager.getDefault();
        // Clearing the last message lets the wait below detect the one this service sends.
        shadowOf(radio).clearLastSentTextMessageParams();
        // Runs the send service with the app's intent as start id 1.
        Robolectric.buildService(SmsSentService.class, send).create().startCommand(0, 1);
        Host.idleUntil(() -> shadowOf(radio).getLastSentTextMessageParams() != null);
        // The message must go to the poll's shortcode with the choice's text.
        assertEquals("1422", shadowOf(radio).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(message, shadowOf(radio).getLastSentTextMessageParams().getText());
        PendingIntent sent = shadowOf(radio).getLastSentTextMessageParams().getSentIntent();
        // Reports one result per SMS through the same sent intent: the first and the last ok-1
        // succeed, the rest fail. For quantity 3 and ok 2: i=0 ok, i=1 failed (1 > 1 is false),
        // i=2 ok.
        for (int i = 0; i < quantity; i++) {
            sent.send(app, i == 0 || i > quantity - ok ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        }
        // The receiver then starts the service again, for the same notification.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent completed = shadowOf(app).getNextStartedService();
        assertEquals(id, completed.getIntExtra(PrefManager.SMS_NOTIFICATION_ID, 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before the completion runs, the notification still shows the sending progress.
        String progress = text(shadowOf(notifications).getNotification(id));
        assertEquals("Sending " + quantity + " SMS out of " + quantity, progress);
        // Runs the completion as start id 2 and waits until the notification text changes to the
        // final summary.
        Robolectric.buildService(SmsSentService.class, completed).create().startCommand(0, 2);
        Host.idleUntil(() -> !progress.equals(text(shadowOf(notifications).getNotification(id))));
        return text(shadowOf(notifications).getNotification(id));
    }

    /**
     * String.valueOf turns missing notification text into "null" rather than throwing, so
     * comparisons just fail.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
