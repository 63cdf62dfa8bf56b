/*
 * Collects poll-related endpoint paths and the intent action and extra names shared across the
 * app, plus Gson helpers that map poll and comment responses onto models. getList and
 * getListComment also save the response's next-page link into the static NEXT and NEXT_COMMENTS,
 * so paging state is shared and replaced by the latest parse.
 */
package com.valrenix.afrimus.services;

import com.google.gson.Gson;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.models.Comment;
import com.valrenix.afrimus.models.ListComment;
import com.valrenix.afrimus.models.ListPoll;
import com.valrenix.afrimus.models.Poll;

import java.util.ArrayList;

import org.json.JSONObject;

public class PollService {
    /**
     * Paths with %s are format templates for a poll id; for example, "polls/%s/vote/" with 42
     * gives "polls/42/vote/". NEXT and NEXT_COMMENTS sit among them but hold pagination state.
     */
    public static String URL = "merchant_polls/", NEXT, URL_COMMENTS = "polls/%s/comments/",
            NEXT_COMMENTS, URL_VOTE = "polls/%s/vote/", URL_SMS_VOTE = "polls/%s/sms_vote/",
            URL_SEARCH_POLL = "new_search_poll/", SPONSORS = "sponsors/",
            URL_COMMENT = "polls/%s/comment/", URL_LIKE = "polls/%s/like/", ADS = "get_ad/",
            URL_DELETE_POLL = "polls/%s/delete_poll/",
            URL_UNLIKE = "polls/%s/unlike/", URL_SHARE = "polls/%s/share/",
            URL_CHECK_SMS_CREDIT = "/check_sms_credits/", URL_REMOVE = "polls/%s/remove_poll/", URL_RATE = "polls/%s/rate/", URL_GET_PAID_POLL_URL = "/get_paidpoll_url/";

    public static final String INTENT_ALL_COMMENTED = "INTENT_ALL_COMMENTED";
    public static final String INTENT_POLL_COMMENTED = "INTENT_POLL_COMMENTED";
    public static final String INTENT_RATING_COMMENTED = "INTENT_RATING_COMMENTED";

    public static final String INTENT_ALL_LIKED = "INTENT_ALL_LIKED";
    public static final String INTENT_POLL_LIKED = "INTENT_POLL_LIKED";
    public static final String INTENT_RATING_LIKED = "INTENT_RATING_LIKED";

    public static final String INTENT_POLL_VOTED = "INTENT_POLL_VOTED";
    public static final String INTENT_POLL_ALL_VOTED = "INTENT_POLL_ALL_VOTED";
    public static final String INTENT_RATING_ALL_VOTED = "INTENT_RATING_ALL_VOTED";
    public static final String INTENT_RATING_VOTED = "INTENT_RATING_VOTED";

    public static final String INTENT_POLL_REMOVED = "INTENT_POLL_REMOVED";
    public static final String INTENT_ALL_REMOVED = "INTENT_ALL_REMOVED";
    public static final String INTENT_RATING_REMOVED = "INTENT_RATING_REMOVED";

    public static final String INTENT_POLL_DELETED = "INTENT_POLL_DELETED";
    public static final String INTENT_RATING_DELETED = "INTENT_RATING_DELETED";




    /**
     * Used by SmsSentReceiver as the action of the completion intent it sends to SmsSentService.
     */
    public static final String INTENT_SMS_COMPLETED = "INTENT_SMS_COMPLETED";
    public static final String INTENT_NEW_POLL_CREATED = "INTENT_NEW_POLL_CREATED";
    public static final String INTENT_NEW_RATING_CREATED = "INTENT_NEW_RATING_CREATED";

    public static final String INTENT_SEND_SMS = "INTENT_SEND_SMS";
    public static final String INTENT_SEARCH = "INTENT_SEARCH";
    /**
     * Action of the intents AwsS3Service.uploadAudio starts, carrying the FILE_NAME,
     * TOTAL_FILE_SIZE, TOTAL_FILE_UPLOADED and FILE_PROGRESS extras.
     */
    public static final String INTENT_FILE_UPLOAD_PROGRESS = "INTENT_FILE_UPLOAD_PROGRESS";

    public static final String POLL_EXTRA = "POLL_EXTRA";
    public static final String POLL_CHOICE_POSITION_EXTRA = "POLL_CHOICE_POSITION_EXTRA";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String TOTAL_FILE_SIZE = "TOTAL_FILE_SIZE";
    public static final String TOTAL_FILE_UPLOADED = "TOTAL_FILE_UPLOADED";
    /**
     * The extra's key is "PROGRESS", not the constant's name.
     */
    public static final String FILE_PROGRESS = "PROGRESS";


    /**
     * Unlike getList, leaves NEXT untouched and returns the whole wrapper.
     */
    public static ListPoll getListPoll(JSONObject data) {
        Gson gson = new Gson();
        return gson.fromJson(data.toString(), ListPoll.class);


    }

    public static ArrayList<Poll> getList(JSONObject data) {
        Gson gson = new Gson();

        ListPoll listPoll = gson.fromJson(data.toString(), ListPoll.class);
        // Replaced on every call, so parsing another poll page changes what later paging requests
        // use.
        NEXT = listPoll.getNext();
        L.d(data.toString());
        return listPoll.getResults();

    }

    public static ArrayList<Comment> getListComment(JSONObject data) {
        Gson gson = new Gson();
        ListComment listComments = gson.fromJson(data.toString(), ListComment.class);
        // Same as NEXT, but for comment pages.
        NEXT_COMMENTS = listComments.getNext();
        return listComments.getResults();

    }

    public static Poll get(JSONObject data) {
        Gson gson = new Gson();

        return gson.fromJson(data.toString(), Poll.class);

    }

    public static Comment getComment(JSONObject data) {
        Gson gson = new Gson();

        // Logs the raw payload before parsing.
        L.d(data.toString());

        return gson.fromJson(data.toString(), Comment.class);

    }

}
