package com.zalvavik.zalvavik.module.home.model;

import java.util.ArrayList;

/**
 * JSON body of an image search: the selected tags.
 */
public class SearchImageReq {

    /**
     * Gson writes this under the key "tagtsList", so the name must stay as it is.
     */
    private ArrayList<String> tagtsList;

    public ArrayList<String> getTagtsList() {
        return tagtsList;
    }

    public void setTagtsList(ArrayList<String> tagtsList) {
        this.tagtsList = tagtsList;
    }
}
