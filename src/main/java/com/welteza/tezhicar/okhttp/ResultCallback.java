/*
 * Adapts OkHttp's Callback to a ResponseListener. It does blocking work on OkHttp's callback
 * thread and then posts each outcome to the Android main thread, so listeners can touch the UI. A
 * failure delivers only the exception message, and a success delivers the whole body as a String.
 */
package com.welteza.tezhicar.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ResultCallback implements Callback {

    private ResponseListener listener;
    private Handler mHandler = null;

    public ResultCallback(ResponseListener listener) {
        this.listener = listener;
        // The handler is bound to the main looper, so listener methods run on the UI thread
        // whatever thread built this callback.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        sendFailureCallback(call,e);
    }


    @Override
    public void onResponse(final Call call, Response response) throws IOException {
        // The whole body is read here on the background thread, and string() closes it. The status
        // code isn't checked, so any HTTP response, error codes included, goes to onSuccess.
        final String result = response.body().string();
        sendSuccessCallback(call,result);
    }


    private void sendFailureCallback(final Call call , final IOException e){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e.getMessage());
            }
        });
    }

    private void sendSuccessCallback(final Call call, final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }
}
