package com.neusoft.nmaf.network.http;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the parsed server replies: keeps the reply's "code" (as result) and "msg".
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private String result;
    private String msg;
    private String errorcode;

    /**
     * Reads "code" into result and "msg" into msg; a missing key leaves the field unchanged.
     */
    public void parseJson(JSONObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.has("code")) {
            setResult(obj.optString("code"));
        }
        if (obj.has("msg")) {
            setMsg(obj.optString("msg"));
        }
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }
}
