/*
 * Holds one tag suggestion, read by Gson from a reply.
 */
package com.zalvavik.zalvavik.module.home.model;

/**
 * One tag suggestion.
 */
public class TagModel {

    private String tag;

    public String getTag() {
        return tag;
    }
}
