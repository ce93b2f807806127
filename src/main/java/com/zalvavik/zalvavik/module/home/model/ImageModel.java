/*
 * Holds one category or image as Gson fills it from a reply; it has getters only, no setters.
 */
package com.zalvavik.zalvavik.module.home.model;

/**
 * A category or an image; accessTo 2 marks pro content.
 */
public class ImageModel {

    private String id;
    private String name;
    private String image;
    private String image_thumbnail;
    /**
     * Boxed, so it stays null when a reply leaves the key out.
     */
    private Integer accessTo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getImage_thumbnail() {
        return image_thumbnail;
    }

    public Integer getAccessTo() {
        return accessTo;
    }
}
