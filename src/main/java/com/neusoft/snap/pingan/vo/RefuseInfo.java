package com.neusoft.snap.pingan.vo;

import java.io.Serializable;

/**
 * Someone who refused an invitation, with the reason given. Serializable, so that a list of
 * them can travel in an intent.
 */
public class RefuseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String reason;

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }
}
