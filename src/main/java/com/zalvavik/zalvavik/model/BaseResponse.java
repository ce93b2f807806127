package com.zalvavik.zalvavik.model;

/**
 * Envelope of every API reply; the payload is under "result".
 */
public class BaseResponse<T> {

    /**
     * Stays null when the reply carries no "result" field.
     */
    private T result;

    public T getResult() {
        return result;
    }
}
