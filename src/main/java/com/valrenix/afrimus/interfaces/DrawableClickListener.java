package com.valrenix.afrimus.interfaces;

/**
 * Interface that defines methods used to respond to drawable clicks
 */
public interface DrawableClickListener {
    /**
     * The four sides of a view where a compound drawable can sit.
     */
    public enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}
    /**
     * target tells the listener which of the four drawable sides was clicked.
     */
    void onClick(DrawablePosition target);
}
