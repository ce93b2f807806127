package com.zalvavik.zalvavik.model;

/**
 * Error payload of an API reply, or the transport failure text.
 */
public class ErrorBase {

    /**
     * May be null or empty; callers show a dialog only when it has text.
     */
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
