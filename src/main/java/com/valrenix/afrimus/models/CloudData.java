/*
 * Pairs an Interest with an int cloud value that ListCloudData sums into a long total; the setters
 * accept any int, zero or negative, unchecked.
 */
package com.valrenix.afrimus.models;

/**
 * Defines an interest together with its cloud value
 */
public class CloudData {
    private Interest myinterest;
    private int cloud_value;

    public int getCloud_value() {
        return cloud_value;
    }

    public void setCloud_value(int cloud_value) {
        this.cloud_value = cloud_value;
    }

    public Interest getMyinterest() {
        return myinterest;
    }

    public void setMyinterest(Interest myinterest) {
        this.myinterest = myinterest;
    }
}
