/*
 * Holds one immutable key and value pair for a request; the constructor accepts either as null
 * without checks.
 */
package com.welteza.tezhicar.okhttp;

/**
 * One request field; CommonRequest reads key and value directly.
 */
public class RequestParams {
    public final String key;
    public final String value;

    public RequestParams(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
