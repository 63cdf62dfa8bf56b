/*
 * A sponsor with a long id and name, image and url strings. The id can be set; the rest can only
 * be read.
 */
package com.valrenix.afrimus.models;

/**
 * Defines a sponsor
 */
public class Sponsor {
    private long id;
    private String name;
    private String image;
    private String url;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
