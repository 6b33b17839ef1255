package com.neusoft.nmaf.network.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * Receives the outcome of one request made by {@link AsyncHttpClient}. The request runs on a
 * background thread; every callback is delivered on the main thread, in the order onStart,
 * onProgress..., onSuccess or onFailure, onFinish.
 */
public class AsyncHttpResponseHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onStart() {
    }

    public void onFinish() {
    }

    /** Bytes of the request body written, or of the response body read, so far. */
    public void onProgress(long bytesWritten, long totalSize) {
    }

    public void onRetry(int retryNo) {
    }

    /** A response with a 2xx status. */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    /** A response with another status (statusCode > 0), or no response at all (statusCode 0). */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }

    // ---- called on the request thread ----

    void post(Runnable r) {
        handler.post(r);
    }

    void sendStart() {
        post(new Runnable() {
            public void run() {
                onStart();
            }
        });
    }

    void sendFinish() {
        post(new Runnable() {
            public void run() {
                onFinish();
            }
        });
    }

    void sendProgress(final long done, final long total) {
        post(new Runnable() {
            public void run() {
                onProgress(done, total);
            }
        });
    }

    /** Hands a complete response on: a 2xx status is a success, anything else a failure. */
    void sendResponse(final int statusCode, final Header[] headers, final byte[] body, String reason) {
        if (statusCode >= 200 && statusCode < 300) {
            post(new Runnable() {
                public void run() {
                    onSuccess(statusCode, headers, body);
                }
            });
        } else {
            sendFailure(statusCode, headers, body, new HttpResponseException(statusCode, reason));
        }
    }

    void sendFailure(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
        post(new Runnable() {
            public void run() {
                onFailure(statusCode, headers, body, error);
            }
        });
    }
}
