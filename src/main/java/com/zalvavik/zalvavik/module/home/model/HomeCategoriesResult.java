package com.zalvavik.zalvavik.module.home.model;

import java.util.ArrayList;

/**
 * Home, category list and category images replies; each call fills the fields it serves.
 */
public class HomeCategoriesResult {

    /**
     * Fields a reply does not carry stay null, so each list must be checked before use.
     */
    private ArrayList<ImageModel> list;
    private ImageModel newRelease;
    private ArrayList<ImageModel> categoryList;
    private ArrayList<ImageModel> images;

    public ArrayList<ImageModel> getList() {
        return list;
    }

    public ImageModel getNewRelease() {
        return newRelease;
    }

    public ArrayList<ImageModel> getCategoryList() {
        return categoryList;
    }

    public ArrayList<ImageModel> getImages() {
        return images;
    }
}
