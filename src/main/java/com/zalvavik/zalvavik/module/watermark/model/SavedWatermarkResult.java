/*
 * Read-only holder for one saved watermark: an id, plus the full image and its thumbnail as
 * strings, exposed only through getters.
 */
package com.zalvavik.zalvavik.module.watermark.model;

/**
 * One watermark image saved on the server.
 */
public class SavedWatermarkResult {

    private String id;
    private String image;
    private String imageThumbnail;

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }
}
