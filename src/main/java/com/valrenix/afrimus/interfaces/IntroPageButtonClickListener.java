package com.valrenix.afrimus.interfaces;

/**
 * Defines an interface for communicating button events
 */
public interface IntroPageButtonClickListener {
    /**
     * buttonTag identifies the pressed button; this interface sets no range of values.
     */
    void onClick(int buttonTag);
}
