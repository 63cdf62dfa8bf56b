/*
 * Robolectric tests that drive the main screen's timeline RecyclerView against a stub server and
 * read back poll ids, holder class names and the texts on each row. Each test takes the server
 * from Host before it runs. Copies of seed polls that addPoll puts into the server's list are
 * recorded and taken out again after the test. Most tests start with signUpAndOpen, which logs in
 * a fresh user and waits for the first page. The reading helpers scroll a position into view and
 * wait until a holder is bound before using it, because RecyclerView only binds rows that are laid
 * out.
 */
package com.valrenix.afrimus;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.valrenix.afrimus.adapters.TimelineAllRecyclerAdapter;
import com.valrenix.afrimus.fragments.CommentBottomSheet;
import com.valrenix.afrimus.models.Poll;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home timeline, run from the main screen after a login: the cards and
 * pages, votes, ratings, likes, comments, and deleting and hiding a poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TimelineJobsTest {
    /**
     * Stub whose mutable polls() list the tests edit directly to shape what the timeline receives.
     */
    private StubServer server;
    /**
     * Set by open; every reading helper goes through it, so open must run before ids, row or
     * holders.
     */
    private RecyclerView list;
    /**
     * Id of the user signed up by signUpAndOpen; passing it as author to addPoll makes a card the
     * user's own.
     */
    private long me;
    /**
     * Exact poll objects put into the server's list by addPoll, so the teardown removes only
     * those.
     */
    private final List<JsonObject> added = new ArrayList<>();

    @Before
    public void freshInstall() {
        server = Host.server();
    }

    @After
    public void dropAddedPolls() {
        // Only the copies go; polls the app deleted on the server are not put back here.
        server.polls().removeAll(added);
    }

    @Test
    public void timelineShowsACardPerTypeAndLoadsPagesRefreshesAndCaches() throws Exception {
        // Logs in with fixed credentials instead of signing up, so the timeline shows only the
        // seed polls.
        open(Host.login("241234567", "1234"));
        // The sixth row, an AdsHolder, carries id 900, so its arrival marks a complete first page.
        Host.idleUntil(() -> ids().contains(900L));
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L, 900L), ids());
        // while the server is down a scroll loads nothing and leaves no spinner
        Host.whileDown(() -> Host.scrollDown(list));
        // The condition already holds, so this only waits once before the check that the failed
        // scroll added nothing.
        Host.idleUntil(() -> true);
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L, 900L), ids());
        // holders reads positions 0 to 5, the end index being exclusive.
        assertEquals(Arrays.asList("PollHolder", "SurveyRadioHolder", "SurveyRadioHolder", "PollHolder",
                "SurveySponsoredHolder", "AdsHolder"), holders(0, 6));

        // back up, a scroll down loads the next page, with one more ad; at the last page it loads nothing
        Host.scrollDown(list);
        // A second page is complete once 900 appears twice, when its first and last index differ.
        Host.idleUntil(() -> ids().indexOf(900L) != ids().lastIndexOf(900L));
        List<Long> twoPages = Arrays.asList(101L, 102L, 103L, 104L, 105L, 900L, 900L, 106L, 107L, 108L, 109L, 110L);
        assertEquals(twoPages, ids());
        // Positions 7 to 11 hold 106 to 110, after the second ad at position 6.
        assertEquals(Arrays.asList("RatingHolder", "EventHolder", "SurveyAudiHolder", "PollHolder", "PollHolder"), holders(7, 12));
        Host.scrollDown(list);
        Host.idleUntil(() -> true);
        // The third scroll finds no further page, so all twelve rows stay.
        assertEquals(twoPages, ids());

        // offline, the next start shows the stored rows and asks for nothing
        Host.online(false);
        // The stored rows hold 900 only once, so the restart shows eleven ids, not twelve.
        open(Host.start(null));
        Host.idleUntil(() -> true);
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L, 900L, 106L, 107L, 108L, 109L, 110L), ids());

        // back online, pull to refresh replaces the rows, and the next page adds to them; an empty
        // answer shows the empty row
        Host.online(true);
        pullToRefresh();
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L, 900L), ids());
        Host.scrollDown(list);
        Host.idleUntil(() -> ids().indexOf(900L) != ids().lastIndexOf(900L));
        assertEquals(twoPages, ids());
        // Copy of the seed list, put back in the finally so later tests see the seed polls even if
        // an assertion fails.
        List<JsonObject> all = new ArrayList<>(server.polls());
        server.polls().clear();
        try {
            pullToRefresh();
            // With no polls on the server the list holds a single row with id -1.
            assertEquals(Arrays.asList(-1L), ids());
            assertEquals("EmptyListHolder", holders(0, 1).get(0));
        } finally {
            // The list is cleared again before the copy goes back, so no entry is duplicated.
            server.polls().clear();
            server.polls().addAll(all);
        }
    }

    @Test
    public void cardsOfPollsWhoseAuthorIsGoneShowNoNameAndNoDelete() throws Exception {
        // Each triple is seed id, new id and the view id of the name field on that card's layout;
        // the rating and event cards use csr_username.
        long[][] copies = {{101, 5301, R.id.csc_username}, {102, 5302, R.id.csc_username}, {106, 5306, R.id.csr_username},
                {107, 5307, R.id.csr_username}, {108, 5308, R.id.csc_username}};
        for (long[] c : copies) {
            // The copy first gets author 0, then loses the author key entirely.
            addPoll(c[0], c[1], 0).remove("author");
        }
        signUpAndOpen();
        for (long[] c : copies) {
            View card = row(c[1]).itemView;
            // The view id is stored in a long array, hence the cast back to int.
            assertEquals("", Host.text(card, (int) c[2]));
            View delete = card.findViewById(R.id.csc_delete);
            // Passes whether the layout has no delete view or has one that is not shown.
            assertTrue(delete == null || !delete.isShown());
        }
    }

    @Test
    public void votesOnRadioImageAndYesNoCardsShowTheResults() throws Exception {
        // Copy of 101 under id 5101, so the vote lands on a poll no earlier test touched.
        addPoll(101, 5101, 1);
        signUpAndOpen();
        // The plain poll card keeps its choices in poll_recycler_view_result, the survey cards in
        // trending_all_recycler_view_radio.
        choice(5101, R.id.poll_recycler_view_result, 0).findViewById(R.id.radio_choice).performClick();
        choice(102, R.id.trending_all_recycler_view_radio, 2).findViewById(R.id.radio_choice).performClick();

        // an image choice asks to confirm; cancel takes the question back, confirm votes
        choice(103, R.id.trending_all_recycler_view_radio, 1).findViewById(R.id.choice_image).performClick();
        Host.idleUntil(() -> choice(103, R.id.trending_all_recycler_view_radio, 1).findViewById(R.id.container_confirm).isShown());
        choice(103, R.id.trending_all_recycler_view_radio, 1).findViewById(R.id.btn_cancel).performClick();
        // The choice is fetched again in each condition because the inner list may rebind its
        // rows.
        Host.idleUntil(() -> !choice(103, R.id.trending_all_recycler_view_radio, 1).findViewById(R.id.container_confirm).isShown());
        // A second tap reopens the confirm box, which the idle wait lets show before confirm is
        // tapped.
        choice(103, R.id.trending_all_recycler_view_radio, 1).findViewById(R.id.choice_image).performClick();
        Host.idleUntil(() -> true);
        choice(103, R.id.trending_all_recycler_view_radio, 1).findViewById(R.id.btn_confirm).performClick();

        // Yes/no card: the no button is its second choice, checked below at index 1.
        row(104).itemView.findViewById(R.id.csc_button_no).performClick();
        // has_voted is read from the adapter's Poll objects, so this waits until all four answers
        // are bound.
        Host.idleUntil(() -> poll(5101).getHas_voted() && poll(102).getHas_voted() && poll(103).getHas_voted() && poll(104).getHas_voted());

        // 7, 3, 4 and 2 of 16 votes: whole percentages show without decimals
        assertEquals(Arrays.asList("Jollof 43.8% mine", "Banku 18.8%", "Fufu 25%", "Waakye 12.5%"), results(5101, R.id.poll_recycler_view_result));
        assertTrue(Host.texts(row(5101).itemView).contains("16 votes cast"));
        assertTrue(results(102, R.id.trending_all_recycler_view_radio).get(2).endsWith("% mine"));
        assertTrue(results(103, R.id.trending_all_recycler_view_radio).get(1).startsWith("Green "));
        assertTrue(results(103, R.id.trending_all_recycler_view_radio).get(1).endsWith("% mine"));
        assertTrue(results(104, R.id.poll_recycler_view_result).get(1).startsWith("No "));
        assertTrue(results(104, R.id.poll_recycler_view_result).get(1).endsWith("% mine"));
    }

    @Test
    public void ratesTwoCardsAndEachShowsItsAverage() throws Exception {
        // Copy of rating poll 106 without its image and with has_link false, so its card shows no
        // picture.
        JsonObject plain = addPoll(106, 5106, 1);
        plain.remove("image");
        plain.addProperty("has_link", false);
        signUpAndOpen();

        RecyclerView.ViewHolder holder = row(5106);
        ((RatingBar) holder.itemView.findViewById(R.id.rating_bar)).setRating(5);
        Host.idleUntil(() -> poll(5106).getHas_voted());
        // 4 ratings averaging 3.5, and a 5
        assertTrue(Host.texts(row(5106).itemView).containsAll(Arrays.asList("5 ratings", "3.8")));

        // the row that showed the rating without an image shows the next rating's image
        Host.scrollDown(list);
        // 106 is on the second page, so a position above 0 means that page is bound.
        Host.idleUntil(() -> position(106) > 0);
        // Read before rating, so the check below needs one more than the server's own count.
        int before = poll(106).getTotal_rating_votes();
        // The same holder object now shows 106, proving it was recycled from the imageless card.
        assertSame(holder, row(106));
        // The recycled holder must show the image again rather than keep it hidden.
        assertTrue(holder.itemView.findViewById(R.id.csp_image).isShown());
        ((RatingBar) holder.itemView.findViewById(R.id.rating_bar)).setRating(2);
        Host.idleUntil(() -> poll(106).getHas_voted());
        assertTrue(Host.texts(row(106).itemView).contains((before + 1) + " ratings"));
    }

    @Test
    public void likesAndUnlikesTwoPolls() throws Exception {
        signUpAndOpen();
        int likes101 = poll(101).getNum_of_likes(), likes102 = poll(102).getNum_of_likes();
        // Each server answer to a like shows a toast, so the toast count is the signal that it
        // arrived.
        int toasts = ShadowToast.shownToastCount();
        row(101).itemView.findViewById(R.id.csc_liked).performClick();
        // The count changes as soon as the button is clicked, before any idle wait.
        assertEquals(String.valueOf(likes101 + 1), Host.text(row(101).itemView, R.id.csc_liked));
        Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
        row(102).itemView.findViewById(R.id.csc_liked).performClick();
        Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        row(101).itemView.findViewById(R.id.csc_liked).performClick();
        Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 3);
        // The third click, on 101 again, takes the like back.
        assertEquals("disliked", ShadowToast.getTextOfLatestToast());

        // The refresh reloads from the server, so these checks show what it stored: 102 liked, 101
        // back to its starting count.
        pullToRefresh();
        assertTrue(poll(102).getHas_liked());
        assertFalse(poll(101).getHas_liked());
        assertEquals(String.valueOf(likes101), Host.text(row(101).itemView, R.id.csc_liked));
        assertEquals(String.valueOf(likes102 + 1), Host.text(row(102).itemView, R.id.csc_liked));
    }

    @Test
    public void commentsListPageByPageAndANewOneCounts() throws Exception {
        Activity main = signUpAndOpen();
        // Count from the timeline card, used as the total of comments to page through.
        int count = poll(101).getNum_of_comments();
        DialogFragment sheet = comments(main, 101);
        RecyclerView rows = sheet.getDialog().findViewById(R.id.trending_comment_recycler_view);
        CommentBottomSheet.BottomSheetAdapter comments = (CommentBottomSheet.BottomSheetAdapter) rows.getAdapter();
        // The first comment page holds five rows.
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 5);
        // while the server is down a scroll loads nothing and leaves no spinner; the next one loads
        Host.whileDown(() -> rows.scrollBy(0, 20000));
        Host.idleUntil(() -> true);
        assertEquals(5, rows.getAdapter().getItemCount());
        // Scrolling back up lets the next scroll down reach the end and load a page.
        rows.scrollBy(0, -20000);
        while (rows.getAdapter().getItemCount() < count) {
            int loaded = rows.getAdapter().getItemCount();
            rows.scrollBy(0, 20000);
            // A null entry in the data stands for the loading row, so a page counts as loaded only
            // once it is gone.
            Host.idleUntil(() -> rows.getAdapter().getItemCount() > loaded && !comments.getData().contains(null));
        }
        rows.scrollBy(0, 20000);
        Host.idleUntil(() -> true);
        // A scroll after the last page adds nothing.
        assertEquals(count, rows.getAdapter().getItemCount());

        // a blank comment is not sent and the sheet stays open
        ((EditText) sheet.getDialog().findViewById(R.id.comment_text)).setText("   ");
        sheet.getDialog().findViewById(R.id.btn_comment).performClick();
        // Checked without waiting: a comment of only spaces leaves the sheet open.
        assertTrue(sheet.getDialog().isShowing());

        ((EditText) sheet.getDialog().findViewById(R.id.comment_text)).setText("Kelewele too");
        sheet.getDialog().findViewById(R.id.btn_comment).performClick();
        Host.idleUntil(() -> poll(101).getNum_of_comments() == count + 1);
        // The card's comment count follows the sent comment.
        assertEquals(String.valueOf(count + 1), Host.text(row(101).itemView, R.id.csc_comments));

        int count104 = poll(104).getNum_of_comments();
        // The second sheet is found by the same fragment tag, now for poll 104.
        sheet = comments(main, 104);
        ((EditText) sheet.getDialog().findViewById(R.id.comment_text)).setText("Friday it is");
        sheet.getDialog().findViewById(R.id.btn_comment).performClick();
        Host.idleUntil(() -> poll(104).getNum_of_comments() == count104 + 1);

        // the server counts one more comment on poll 101: the blank one was not sent
        pullToRefresh();
        assertEquals(count + 1, poll(101).getNum_of_comments());
        RecyclerView again = comments(main, 101).getDialog().findViewById(R.id.trending_comment_recycler_view);
        // The new comment appears first on a reopened sheet's first page.
        Host.idleUntil(() -> again.getAdapter().getItemCount() == 5);
        assertTrue(Host.texts(again.getChildAt(0)).contains("Kelewele too"));
    }

    @Test
    public void hidesSponsoredPollAndDeletesOwnPollAndLaterTapsActOnTheirOwnPoll() throws Exception {
        signUpAndOpen();
        // Closing the sponsored card takes 105 off the list.
        row(105).itemView.findViewById(R.id.csp_close).performClick();
        Host.idleUntil(() -> position(105) < 0);

        // Both copies are authored by the signed-up user, so their cards show the delete button.
        addPoll(102, 5102, me);
        addPoll(104, 5104, me);
        pullToRefresh();
        assertFalse(row(101).itemView.findViewById(R.id.csc_delete).isShown());
        for (long own : new long[]{5102, 5104}) {
            View delete = row(own).itemView.findViewById(R.id.csc_delete);
            assertTrue(delete.isShown());
            delete.performClick();
            // Delete opens a popup whose first item is tapped to confirm.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            Host.idleUntil(() -> menu.getChildCount() > 0);
            menu.performItemClick(menu.getChildAt(0), 0, 0);
            // Waits until the row is gone from the list and the poll from the server.
            Host.idleUntil(() -> position(own) < 0 && server.polls().stream().noneMatch(p -> p.get("id").getAsLong() == own));
        }

        // the rows moved up: a choice on the poll now first still votes on that poll
        choice(101, R.id.poll_recycler_view_result, 1).findViewById(R.id.radio_choice).performClick();
        Host.idleUntil(() -> poll(101).getHas_voted());
        // The vote is on 101's second choice, not on 102, which now sits at the row 101 held
        // before.
        assertEquals("1012", poll(101).getVoted_option());
        assertFalse(poll(102).getHas_voted());

        // the next page comes after the rows removed: the list is told of the footer going at its
        // own index and of the new rows as inserted, the server's second page of its shorter list
        List<String> told = Host.told(adapter());
        Host.scrollDown(list);
        Host.idleUntil(() -> ids().indexOf(900L) != ids().lastIndexOf(900L));
        assertEquals(Arrays.asList(101L, 102L, 103L, 900L, 900L, 107L, 108L, 109L, 110L), ids());
        assertEquals(Arrays.asList("+4,1", "-4,1", "+4,4", "+3,1"), told);
        assertEquals(Arrays.asList("EventHolder", "SurveyAudiHolder", "PollHolder", "PollHolder"), holders(5, 9));

        pullToRefresh();
        // A full refresh brings back the first page without 105 and the deleted copies.
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 106L, 900L), ids());
    }

    // ---- the host's part and the screen reading ----

    /** Signs a new user up on the server (as if on another phone), logs in with it and opens the timeline. */
    private Activity signUpAndOpen() throws Exception {
        JSONObject user = Host.signUp();
        me = user.getLong("id");
        // The login takes the stored phone number without its first four characters.
        Activity main = Host.login(user.getString("phone_number").substring(4), "2468");
        open(main);
        // Returns only once the first page with its ad row has arrived.
        Host.idleUntil(() -> ids().contains(900L));
        return main;
    }

    private void open(Activity main) {
        list = main.findViewById(R.id.trending_all_recycler_view);
    }

    /** A copy of a seed poll under a new id and author, put first in the server's list. */
    private JsonObject addPoll(long copyOf, long id, long author) {
        // The last poll with id copyOf wins; copyOf must exist, or poll stays null and the next
        // line throws.
        JsonObject poll = null;
        for (JsonObject p : server.polls()) {
            if (p.get("id").getAsLong() == copyOf) {
                poll = p.deepCopy();
            }
        }
        poll.addProperty("id", id);
        poll.addProperty("author", author);
        // Put at index 0 so the copy is on the first page the timeline loads.
        server.polls().add(0, poll);
        added.add(poll);
        return poll;
    }

    /** Pulls the timeline down and waits for the new rows. */
    private void pullToRefresh() throws Exception {
        // The row-0 object is kept; a different object there plus an ad or an empty row means new
        // data arrived.
        Poll first = adapter().getData(0);
        Host.pull(list);
        Host.idleUntil(() -> adapter().getData(0) != first && (ids().contains(900L) || ids().contains(-1L)));
    }

    private DialogFragment comments(Activity main, long id) {
        row(id).itemView.findViewById(R.id.csc_comments).performClick();
        // The comment sheet is added under the tag CMBS, which this waits for.
        Host.idleUntil(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("CMBS") != null);
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("CMBS");
    }

    private TimelineAllRecyclerAdapter adapter() {
        return (TimelineAllRecyclerAdapter) list.getAdapter();
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        for (Poll p : adapter().getData()) {
            // Null entries stay in the list so each index matches an adapter position.
            ids.add(p == null ? null : p.getId());
        }
        return ids;
    }

    private int position(long id) {
        // -1 when the poll is not in the list.
        return ids().indexOf(id);
    }

    private Poll poll(long id) {
        // null when the poll is not in the list.
        return position(id) < 0 ? null : adapter().getData(position(id));
    }

    /** Scrolls the timeline to the poll's row and returns its holder. */
    private RecyclerView.ViewHolder row(long id) {
        // Position is looked up again in each call because rows can move while the list settles.
        list.scrollToPosition(position(id));
        Host.idleUntil(() -> list.findViewHolderForAdapterPosition(position(id)) != null);
        return list.findViewHolderForAdapterPosition(position(id));
    }

    private List<String> holders(int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Only laid-out positions have a holder, so each one is scrolled into view first.
            list.scrollToPosition(i);
            final int at = i;
            Host.idleUntil(() -> list.findViewHolderForAdapterPosition(at) != null);
            names.add(list.findViewHolderForAdapterPosition(i).getClass().getSimpleName());
        }
        return names;
    }

    /** The row of a choice in a poll's card. */
    private View choice(long id, int choices, int index) {
        // choices is the view id of the card's inner choice list, which is scrolled the same way
        // as the timeline.
        RecyclerView inner = row(id).itemView.findViewById(choices);
        inner.scrollToPosition(index);
        Host.idleUntil(() -> inner.findViewHolderForAdapterPosition(index) != null);
        return inner.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Each result row of a card: choice, percentage, and "mine" on the user's vote. */
    private List<String> results(long id, int choices) {
        List<String> out = new ArrayList<>();
        // The choice count comes from the adapter's Poll, so every choice row is read.
        for (int i = 0; i < poll(id).getPoll_choices().size(); i++) {
            View r = choice(id, choices, i);
            // Gives strings such as "Jollof 43.8% mine", with " mine" only where the vote marker
            // is visible.
            out.add(Host.text(r, R.id.ans_choice) + " " + Host.text(r, R.id.ans_percentage)
                    + (r.findViewById(R.id.image_user_vote).getVisibility() == View.VISIBLE ? " mine" : ""));
        }
        return out;
    }
}
