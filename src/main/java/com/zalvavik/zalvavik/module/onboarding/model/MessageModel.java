package com.zalvavik.zalvavik.module.onboarding.model;

/**
 * A server message; verifyOtp also carries the account id.
 */
public class MessageModel {

    /**
     * Gson leaves this null when the reply has no id field.
     */
    private String id;
    private String message;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
