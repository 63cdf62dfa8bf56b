package com.valrenix.afrimus.Utilities;

import java.util.Locale;

/** Response statuses; toString() is the lower-case wire value of "status". */
public enum Status {
    SUCCESS;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
