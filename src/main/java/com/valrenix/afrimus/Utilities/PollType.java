package com.valrenix.afrimus.Utilities;

import java.util.Locale;

/** Poll types; toString() is the lower-case wire value of poll_type. */
public enum PollType {
    ADS, SURVEY, RATINGS, EVENT, POLL, SMS_POLL, PAID_POLL;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
