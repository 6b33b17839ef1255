/*
 * Holds text pairs in a list, in the order they were added, so a key may repeat, and holds files
 * in an ordered map keyed by name. AsyncHttpClient reads getParamString for a GET query and
 * getEntity for a POST body. getEntity builds a URL-encoded form when there are no files;
 * otherwise it builds multipart with the text parts first, then the files. put replaces what the
 * key had, add appends another value, and remove clears the key from both collections.
 */
package com.neusoft.nmaf.network.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request parameters: text values are sent in the query string (GET) or as a form (POST); a file
 * makes the POST body multipart.
 */
public class RequestParams {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A list rather than a map, so add("id","1") followed by add("id","2") sends id=1&id=2.
     */
    private final List<NameValuePair> textParams = new ArrayList<NameValuePair>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public RequestParams() {
    }

    /** Sets the value of key, replacing any value it had. */
    public void put(String key, String value) {
        // A null key or value is ignored silently and leaves the existing value in place.
        if (key == null || value == null) {
            return;
        }
        // This also drops a file stored under the same key.
        remove(key);
        textParams.add(new BasicNameValuePair(key, value));
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /** Adds a file part; the request is then sent as multipart/form-data. */
    public void put(String key, File file) throws FileNotFoundException {
        // The file has to exist as a regular file when added; a directory or a missing path throws
        // at once.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? null : file.getAbsolutePath());
        }
        // Text values under the same key are kept. A second file with the same key replaces the
        // first but keeps its position.
        fileParams.put(key, file);
    }

    /** Adds one more value under key, keeping those it has. */
    public void add(String key, String value) {
        if (key != null && value != null) {
            textParams.add(new BasicNameValuePair(key, value));
        }
    }

    public void remove(String key) {
        // Walking backwards keeps removals from shifting the indexes still to be visited.
        for (int i = textParams.size() - 1; i >= 0; i--) {
            if (textParams.get(i).getName().equals(key)) {
                textParams.remove(i);
            }
        }
        fileParams.remove(key);
    }

    /** The text parameters URL-encoded as a query string (files are left out). */
    public String getParamString() {
        // Form encoding in UTF-8, so q="a b" becomes "q=a+b".
        return URLEncodedUtils.format(textParams, UTF_8);
    }

    boolean isMultipart() {
        return !fileParams.isEmpty();
    }

    HttpEntity getEntity() {
        if (fileParams.isEmpty()) {
            return new UrlEncodedFormEntity(textParams, UTF_8);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(UTF_8);
        ContentType text = ContentType.create("text/plain", UTF_8);
        for (NameValuePair p : textParams) {
            builder.addTextBody(p.getName(), p.getValue(), text);
        }
        for (Map.Entry<String, File> e : fileParams.entrySet()) {
            // The part's file name is the file's own name, not the key.
            builder.addBinaryBody(e.getKey(), e.getValue(), ContentType.APPLICATION_OCTET_STREAM,
                    e.getValue().getName());
        }
        return builder.build();
    }

    @Override
    public String toString() {
        // For logging: text pairs come first, then each file as key=FILE, for example
        // "a=1&photo=FILE".
        StringBuilder sb = new StringBuilder(getParamString());
        for (Map.Entry<String, File> e : fileParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append("=FILE");
        }
        return sb.toString();
    }
}
