package com.valrenix.afrimus.interfaces;

/**
 * Defines an interface for requesting fragment to be changed
 */
public interface OnFragmentChangeRequest {
    /**
     * index selects the fragment to change to; nothing here checks its range.
     */
    void onChanged(int index);
}
