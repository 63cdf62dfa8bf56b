/*
 * Serializable model that holds a poll category's name and only lets it be read.
 */
package com.valrenix.afrimus.models;

import java.io.Serializable;

/**
 * Defines a poll category
 */
public class Category implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
