package com.welteza.tezhicar.okhttp;

/**
 * ResultCallback calls both methods on the main thread. Success gets the body String; failure gets
 * the exception message, which may be null.
 */
public interface  ResponseListener {
    /**
     * 成功
     *
     * @param result
     */
    void onSuccess(Object result);

    /**
     * 失败
     *
     * @param error
     */
    void onFailure(Object error);
}
