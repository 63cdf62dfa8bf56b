/*
 * Holds one answer of a Poll: its text, its vote and rating counters, optional image and audio,
 * and per-item playback and selection state, as private fields with plain accessors and no logic.
 * Nothing keeps has_voted, num_of_votes and result_percent consistent with each other or with the
 * owning Poll's totals, so callers set each one.
 */
package com.valrenix.afrimus.models;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

/**
 * Choice within a Poll; it is serialized whenever its Poll is, so its fields must be Serializable.
 * The Uris are not, so they stay out (transient) and only the files' paths travel.
 */
public class PollChoice implements Serializable{
    private long id;
    private String choice_text;
    private String description;
    private boolean has_voted;
    private int num_of_votes;
    private String image;
    /**
     * Boxed Double that is null until set; unboxing it then throws NullPointerException.
     */
    private Double total_rating_score;
    /**
     * Stored, not computed from num_of_votes; a caller has to derive and set it, so it is stale
     * until then.
     */
    private float result_percent;
    private String audio;
    /**
     * Playback fields are per-choice screen state, yet they are not transient and are serialized
     * with the choice.
     */
    private boolean playing;
    private String audioDurationTimer;
    private int audioProgress;
    /**
     * On deserialization the initializer does not run; the transient field simply comes back null,
     * as it also is before setUri is called.
     */
    private transient Uri uri = null;
    private boolean hasImage;
    private boolean hasAudio;
    /**
     * file pairs with uri and audioFile pairs with audioUri, but the setters never keep a pair in
     * step, so setting one leaves its partner unchanged.
     */
    private File file;
    private transient Uri audioUri = null;
    private File audioFile;
    /**
     * Double here but Float on Poll, so copying between the two needs a conversion.
     */
    private Double total_average_rating;
    private boolean has_rated;
    private int ratingValue;
    /**
     * confirmedMode and cancelled are plain flags with no transitions enforced, and both can be
     * true at once.
     */
    private boolean confirmedMode;
    private boolean cancelled;
    private String short_code_text;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChoice_text() {
        return choice_text;
    }

    public void setChoice_text(String choice_text) {
        this.choice_text = choice_text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getHas_voted() {
        return has_voted;
    }

    public void setHas_voted(boolean has_voted) {
        this.has_voted = has_voted;
    }

    public int getNum_of_votes() {
        return num_of_votes;
    }

    public void setNum_of_votes(int num_of_votes) {
        this.num_of_votes = num_of_votes;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Double getTotal_rating_score() {
        return total_rating_score;
    }

    public void setTotal_rating_score(Double total_rating_score) {
        this.total_rating_score = total_rating_score;
    }

    public float getResult_percent() {
        return result_percent;
    }

    public void setResult_percent(float result_percent) {
        this.result_percent = result_percent;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getAudioDurationTimer() {
        return audioDurationTimer;
    }

    public void setAudioDurationTimer(String audioDurationTimer) {
        this.audioDurationTimer = audioDurationTimer;
    }

    public int getAudioProgress() {
        return audioProgress;
    }

    public void setAudioProgress(int audioProgress) {
        this.audioProgress = audioProgress;
    }

    /**
     * Returns null after a serialization round trip even when getFile still gives a path, so a Uri
     * needed later has to be rebuilt from the File.
     */
    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * hasImage is set separately from image, uri and file, so it can disagree with them.
     */
    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Uri getAudioUri() {
        return audioUri;
    }

    public void setAudioUri(Uri audioUri) {
        this.audioUri = audioUri;
    }

    public File getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(File audioFile) {
        this.audioFile = audioFile;
    }

    public Double getTotal_average_rating() {
        return total_average_rating;
    }

    public void setTotal_average_rating(Double total_average_rating) {
        this.total_average_rating = total_average_rating;
    }

    public boolean getHas_rated() {
        return has_rated;
    }

    public void setHas_rated(boolean has_rated) {
        this.has_rated = has_rated;
    }

    public int getRatingValue() {
        return ratingValue;
    }

    public void setRatingValue(int ratingValue) {
        this.ratingValue = ratingValue;
    }

    public boolean isConfirmedMode() {
        return confirmedMode;
    }

    public void setConfirmedMode(boolean confirmedMode) {
        this.confirmedMode = confirmedMode;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getShort_code_text() {
        return short_code_text;
    }

    /**
     * short_code_text is stored as given, with no format check.
     */
    public void setShort_code_text(String short_code_text) {
        this.short_code_text = short_code_text;
    }
}
