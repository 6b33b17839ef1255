package com.neusoft.libuicustom.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Files are opened with the type their extension names, in any case, and unknown ones with any type. */
public class SnapUIUtilsTest {

    @Test
    public void mimeTypeFollowsExtension() {
        assertEquals("application/pdf", SnapUIUtils.getMIMEType("季度报告.v2.PDF"));
        assertEquals("*/*", SnapUIUtils.getMIMEType("README"));
        assertEquals("*/*", SnapUIUtils.getMIMEType("data.xyz"));
    }
}
