/*
 * Holds one ErrorBase value in a field named error, with a getter and setter.
 */
package com.zalvavik.zalvavik.model;

public class Error {

    private ErrorBase error;

    public ErrorBase getError() {
        return error;
    }

    public void setError(ErrorBase error) {
        this.error = error;
    }

}
