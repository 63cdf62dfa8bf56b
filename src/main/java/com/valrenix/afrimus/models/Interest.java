/*
 * Serializable interest with a long id, a name, an image string and a selection flag. Only the id
 * can be read back; the name, image and flag can only be set.
 */
package com.valrenix.afrimus.models;

import java.io.Serializable;

/**
 * Defines an interest
 */
public class Interest implements Serializable {
    private long id;
    private String name;
    private String image;
    private boolean isSelected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
