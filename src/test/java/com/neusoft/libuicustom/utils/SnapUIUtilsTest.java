package com.neusoft.libuicustom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnapUIUtilsTest {

    /** Files are opened with the type their extension names, in any case, and unknown ones with any type. */
    @Test
    public void mimeTypeFollowsExtension() {
        assertEquals("application/pdf", SnapUIUtils.getMIMEType("季度报告.v2.PDF"));
        assertEquals("*/*", SnapUIUtils.getMIMEType("README"));
        assertEquals("*/*", SnapUIUtils.getMIMEType("data.xyz"));
    }

    /** The push receiver compares broadcasts against the app key that the manifest holds. */
    @Test
    public void readsManifestMetaData() {
        assertEquals("YOUR_CLOUD_AID",
                SnapUIUtils.getMetaValueFromManifest(RuntimeEnvironment.getApplication(), "CLOUDPUSH_APPKEY"));
        assertNull(SnapUIUtils.getMetaValueFromManifest(RuntimeEnvironment.getApplication(), "NO_SUCH_KEY"));
    }
}
