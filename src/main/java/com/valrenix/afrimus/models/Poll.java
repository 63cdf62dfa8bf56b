/*
 * Holds one poll as private fields with plain getters and setters, with no logic, validation or
 * derived values between them. Values describing the poll, its event, its ticketing and the
 * viewer's own votes, likes and ratings sit beside per-item screen state such as pollPosition,
 * loading, voting and audio progress. Poll is Serializable and no field is transient, so all of
 * that state is written out whenever a Poll is serialized. That includes its author,
 * shared_author, category and every PollChoice in poll_choices, each of which must itself be
 * serializable or writing throws NotSerializableException.
 */
package com.valrenix.afrimus.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Defines a representation of a poll
 */
public class Poll implements Serializable {
    /**
     * No serialVersionUID is declared, so Java computes one from the class shape. Adding or
     * removing a field or a non-private method changes it, and Polls serialized before the change
     * then fail to read back with InvalidClassException.
     */
    private long id;
    private String poll_type;
    private String question;
    private boolean has_expired;
    private boolean is_sponsored;
    private Category category;
    private boolean is_shared;
    private boolean has_rated;
    private String rated_option;
    /**
     * Boxed Float, so it stays null when never set, unlike total_rating_votes which defaults to 0;
     * unboxing a null into a float throws NullPointerException.
     */
    private Float total_average_rating;
    private int total_rating_votes;
    /**
     * Coordinates are kept as text and nothing here parses them, so a non-numeric value only fails
     * where a caller converts it.
     */
    private String latitude;
    private String longitude;
    private String event_location;
    private int ratingValue;
    private String short_code;
    /**
     * Like every date and time field in this class, stored as a raw String with no parsing or
     * format check.
     */
    private String expiry_date;
    private boolean has_link;
    private String link;
    private boolean has_ticket;
    /**
     * price is text while price_per_sms is a nullable Float, so the two cannot be combined without
     * a conversion by the caller.
     */
    private String price;
    private Float price_per_sms;
    private boolean has_purchased;
    private String image;
    private User author;
    private String end_date;
    private String results_visibility;
    private int num_of_shares;
    private String event_start_date;
    private String shared_comment;
    /**
     * Stored and returned by reference with no copy, so a caller that adds to or edits the
     * returned list changes this poll; the field is null until set.
     */
    private ArrayList<PollChoice> poll_choices;
    /**
     * Kept apart from each PollChoice's num_of_votes and never recomputed here, so after a vote
     * both have to be updated to stay in step: for example, choices with 3 and 2 votes only total
     * 5 if total_votes is also set to 5.
     */
    private int total_votes;
    private boolean has_voted;
    private String event_time;
    private User shared_author;
    private String choices_voted;
    private String date_created;
    private String elapsed_time;
    private int num_of_likes;
    private int num_of_comments;
    private String shared_date;
    private String event_end_date;
    private int survey_type;
    private boolean has_images;
    private boolean has_liked;
    /**
     * Index supplied by the caller; it is not updated when polls are added to or removed from a
     * list, so it can go stale.
     */
    private int pollPosition;
    /**
     * loading, voting and the audio fields below are screen state rather than poll data, yet they
     * are serialized like the rest.
     */
    private boolean loading;
    private String action;
    private boolean voting;
    private boolean is_audio;
    private int audioProgress;
    /**
     * Plain int that is 0 by default, so an unset position cannot be told apart from position 0.
     */
    private int currentPlayingAudioPos;
    private String event_duration;
    private String event_title;
    private String event_description;
    private boolean has_value;
    private String voted_option;

    public int getPollPosition() {
        return pollPosition;
    }

    public void setPollPosition(int pollPosition) {
        this.pollPosition = pollPosition;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPoll_type() {
        return poll_type;
    }

    public void setPoll_type(String poll_type) {
        this.poll_type = poll_type;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Boolean getters keep the get prefix plus the field name (getHas_expired, getIs_sponsored and
     * so on); isVoting is the only is-prefixed one, which matters to tools that look properties up
     * by bean naming.
     */
    public boolean getHas_expired() {
        return has_expired;
    }

    public void setHas_expired(boolean has_expired) {
        this.has_expired = has_expired;
    }

    public boolean getIs_sponsored() {
        return is_sponsored;
    }

    public void setIs_sponsored(boolean is_sponsored) {
        this.is_sponsored = is_sponsored;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getEvent_location() {
        return event_location;
    }

    public void setEvent_location(String event_location) {
        this.event_location = event_location;
    }

    public boolean getIs_shared() {
        return is_shared;
    }

    public void setIs_shared(boolean is_shared) {
        this.is_shared = is_shared;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getResults_visibility() {
        return results_visibility;
    }

    public void setResults_visibility(String results_visibility) {
        this.results_visibility = results_visibility;
    }

    public int getNum_of_shares() {
        return num_of_shares;
    }

    public void setNum_of_shares(int num_of_shares) {
        this.num_of_shares = num_of_shares;
    }

    public String getEvent_start_date() {
        return event_start_date;
    }

    public void setEvent_start_date(String event_start_date) {
        this.event_start_date = event_start_date;
    }

    public String getShared_comment() {
        return shared_comment;
    }

    public void setShared_comment(String shared_comment) {
        this.shared_comment = shared_comment;
    }

    /**
     * Returns the live list, possibly null, rather than an empty one.
     */
    public ArrayList<PollChoice> getPoll_choices() {
        return poll_choices;
    }

    public void setPoll_choices(ArrayList<PollChoice> poll_choices) {
        this.poll_choices = poll_choices;
    }

    public int getTotal_votes() {
        return total_votes;
    }

    /**
     * Accepts any int, negative included, with no check against the choices' vote counts.
     */
    public void setTotal_votes(int total_votes) {
        this.total_votes = total_votes;
    }

    public boolean getHas_voted() {
        return has_voted;
    }

    public void setHas_voted(boolean has_voted) {
        this.has_voted = has_voted;
    }

    public boolean getHas_images() {
        return has_images;
    }

    public void setHas_images(boolean has_images) {
        this.has_images = has_images;
    }

    public boolean getHas_liked() {
        return has_liked;
    }

    public void setHas_liked(boolean has_liked) {
        this.has_liked = has_liked;
    }

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public String getEvent_end_date() {
        return event_end_date;
    }

    public void setEvent_end_date(String event_end_date) {
        this.event_end_date = event_end_date;
    }

    public User getShared_author() {
        return shared_author;
    }

    public void setShared_author(User shared_author) {
        this.shared_author = shared_author;
    }

    public String getChoices_voted() {
        return choices_voted;
    }

    public void setChoices_voted(String choices_voted) {
        this.choices_voted = choices_voted;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getElapsed_time() {
        return elapsed_time;
    }

    public void setElapsed_time(String elapsed_time) {
        this.elapsed_time = elapsed_time;
    }

    public int getNum_of_likes() {
        return num_of_likes;
    }

    public void setNum_of_likes(int num_of_likes) {
        this.num_of_likes = num_of_likes;
    }

    public int getNum_of_comments() {
        return num_of_comments;
    }

    public void setNum_of_comments(int num_of_comments) {
        this.num_of_comments = num_of_comments;
    }

    public String getShared_date() {
        return shared_date;
    }

    public void setShared_date(String shared_date) {
        this.shared_date = shared_date;
    }

    public int getTotal_rating_votes() {
        return total_rating_votes;
    }

    public void setTotal_rating_votes(int total_rating_votes) {
        this.total_rating_votes = total_rating_votes;
    }

    public boolean getHas_rated() {
        return has_rated;
    }

    public void setHas_rated(boolean has_rated) {
        this.has_rated = has_rated;
    }

    public String getRated_option() {
        return rated_option;
    }

    public void setRated_option(String rated_option) {
        this.rated_option = rated_option;
    }

    /**
     * Returns the boxed value as stored, so callers comparing or formatting it need a null check
     * first.
     */
    public Float getTotal_average_rating() {
        return total_average_rating;
    }

    public void setTotal_average_rating(Float total_average_rating) {
        this.total_average_rating = total_average_rating;
    }

    public String getEvent_title() {
        return event_title;
    }

    public void setEvent_title(String event_title) {
        this.event_title = event_title;
    }

    public String getEvent_duration() {
        return event_duration;
    }

    public void setEvent_duration(String event_duration) {
        this.event_duration = event_duration;
    }

    /**
     * survey_type is a bare int; this class defines no constants for its values and accepts any
     * number.
     */
    public int getSurvey_type() {
        return survey_type;
    }

    public void setSurvey_type(int survey_type) {
        this.survey_type = survey_type;
    }

    public boolean isVoting() {
        return voting;
    }

    public void setVoting(boolean voting) {
        this.voting = voting;
    }

    public boolean getIs_audio() {
        return is_audio;
    }

    public void setIs_audio(boolean is_audio) {
        this.is_audio = is_audio;
    }

    public int getAudioProgress() {
        return audioProgress;
    }

    public void setAudioProgress(int audioProgress) {
        this.audioProgress = audioProgress;
    }

    public int getCurrentPlayingAudioPos() {
        return currentPlayingAudioPos;
    }

    public void setCurrentPlayingAudioPos(int currentPlayingAudioPos) {
        this.currentPlayingAudioPos = currentPlayingAudioPos;
    }

    public String getEvent_description() {
        return event_description;
    }

    public void setEvent_description(String event_description) {
        this.event_description = event_description;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getRatingValue() {
        return ratingValue;
    }

    public void setRatingValue(int ratingValue) {
        this.ratingValue = ratingValue;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public String getVoted_option() {
        return voted_option;
    }

    public void setVoted_option(String voted_option) {
        this.voted_option = voted_option;
    }

    /**
     * has_link and link are independent: setting one never changes the other, so a true flag with
     * a null link can be stored.
     */
    public boolean getHas_link() {
        return has_link;
    }

    public void setHas_link(boolean has_link) {
        this.has_link = has_link;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * has_ticket, price and has_purchased are likewise set separately, with no cross-checks.
     */
    public boolean getHas_ticket() {
        return has_ticket;
    }

    public void setHas_ticket(boolean has_ticket) {
        this.has_ticket = has_ticket;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean getHas_purchased() {
        return has_purchased;
    }

    public void setHas_purchased(boolean has_purchased) {
        this.has_purchased = has_purchased;
    }

    public boolean getLoading() {
        return loading;
    }

    /**
     * setLoading only flips the flag; nothing here reacts to it.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getShort_code() {
        return short_code;
    }

    public void setShort_code(String short_code) {
        this.short_code = short_code;
    }

    /**
     * Nullable Float; unboxing it when unset throws NullPointerException.
     */
    public Float getPrice_per_sms() {
        return price_per_sms;
    }

    public void setPrice_per_sms(Float price_per_sms) {
        this.price_per_sms = price_per_sms;
    }

    public String getAction() {
        return action;
    }

    /**
     * action is free text, with no fixed set of accepted values in this class.
     */
    public void setAction(String action) {
        this.action = action;
    }
}
