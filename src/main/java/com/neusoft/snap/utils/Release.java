package com.neusoft.snap.utils;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Sends a change to the main server: the items put here go as one JSON object in the body of a
 * POST (application/json) to the URL built with createUrl. A URL that does not start with
 * "http" is a path under the main server's mobile base, as with SnapHttpClient.
 */
public class Release {

    private StringBuilder url = new StringBuilder();
    private final JSONObject items = new JSONObject();

    /**
     * Starts the URL; callers append the rest of the path to the builder returned.
     */
    public StringBuilder createUrl(String start) {
        url = new StringBuilder(start);
        return url;
    }

    /**
     * Puts one item: a string, a number, a list (sent as an array) or null.
     */
    public void putItem(String key, Object value) {
        try {
            if (value == null) {
                items.put(key, JSONObject.NULL);
            } else if (value instanceof Collection) {
                items.put(key, new JSONArray((Collection<?>) value));
            } else {
                items.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void release(JsonHttpResponseHandler responseHandler) {
        String target = url.toString();
        if (!target.startsWith("http")) {
            target = UrlConstant.getMainMobileUrls() + target;
        }
        StringEntity entity;
        try {
            entity = new StringEntity(items.toString(), "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new IllegalStateException(e);
        }
        SnapHttpClient.postN(null, target, entity, "application/json", responseHandler);
    }
}
