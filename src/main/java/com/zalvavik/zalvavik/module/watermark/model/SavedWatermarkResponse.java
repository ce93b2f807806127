package com.zalvavik.zalvavik.module.watermark.model;

import java.util.ArrayList;

/**
 * Reply of the watermark calls: a message, and for the list call a page of watermarks.
 */
public class SavedWatermarkResponse {

    private String message;
    private ArrayList<SavedWatermarkResult> watermarkList;

    public String getMessage() {
        return message;
    }

    /**
     * Null when the reply carries no list, so callers check it before use.
     */
    public ArrayList<SavedWatermarkResult> getWatermarkList() {
        return watermarkList;
    }
}
