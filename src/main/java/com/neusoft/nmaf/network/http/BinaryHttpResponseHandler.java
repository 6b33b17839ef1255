/*
 * Checks the Content-Type in sendResponse, which runs on the request thread before anything is
 * posted, so a 2xx response of a type not allowed becomes a 415 failure with a null body and never
 * reaches onSuccess. Non-2xx responses go on to the base class unchanged.
 */
package com.neusoft.nmaf.network.http;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

import java.util.regex.Pattern;

/**
 * Takes the response body as bytes, provided its Content-Type matches one of the allowed
 * patterns (regular expressions); otherwise the request fails with status 415.
 */
public class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {

    private final String[] allowedContentTypes;

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        this.allowedContentTypes = allowedContentTypes;
    }

    @Override
    void sendResponse(int statusCode, Header[] headers, byte[] body, String reason) {
        if (statusCode >= 200 && statusCode < 300 && !isAllowed(headers)) {
            sendFailure(415, headers, null,
                    new HttpResponseException(415, "Content-Type not allowed"));
            return;
        }
        super.sendResponse(statusCode, headers, body, reason);
    }

    private boolean isAllowed(Header[] headers) {
        // A missing header leaves "", which only a pattern that matches the empty string accepts.
        // If several Content-Type headers are present, the last one wins. Pattern.matches needs
        // the whole value to match, so "image/png" rejects "image/png; charset=x" while
        // "image/png.*" accepts it.
        String type = "";
        if (headers != null) {
            for (Header h : headers) {
                if ("Content-Type".equalsIgnoreCase(h.getName())) {
                    type = h.getValue();
                }
            }
        }
        for (String allowed : allowedContentTypes) {
            if (Pattern.matches(allowed, type)) {
                return true;
            }
        }
        return false;
    }
}
