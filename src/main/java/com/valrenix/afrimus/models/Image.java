package com.valrenix.afrimus.models;

import android.content.res.Resources;

/**
 * Defines an image to decode: a file path, or a resource id with its Resources, at a target size
 */
public class Image {
    private String path;
    private int width;
    private int height;
    private Resources resources;
    private int resId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
