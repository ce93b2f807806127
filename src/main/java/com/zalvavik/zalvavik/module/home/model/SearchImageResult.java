package com.zalvavik.zalvavik.module.home.model;

import java.util.ArrayList;

/**
 * A page of images found by tags.
 */
public class SearchImageResult {

    /**
     * Null when the reply has no images field.
     */
    private ArrayList<ImageModel> images;

    public ArrayList<ImageModel> getImages() {
        return images;
    }
}
