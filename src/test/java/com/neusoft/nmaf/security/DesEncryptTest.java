/*
 * Encrypts a JSON string with one key and checks that the stored text no longer shows a field
 * name. It reads the text back with that key and expects null from decodeStr with a different key.
 */
package com.neusoft.nmaf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key-value stores are written with encodeStr and read back with decodeStr. */
@RunWith(RobolectricTestRunner.class)
public class DesEncryptTest {

    @Test
    public void readsBackWithTheSameKeyOnly() {
        String json = "{\"CurrentUser\":\"张三\",\"AutoLogin\":true}";
        String stored = DesEncrypt.encodeStr("a1b2c3d4e5f6", json);
        assertFalse(stored.contains("CurrentUser"));
        assertEquals(json, DesEncrypt.decodeStr("a1b2c3d4e5f6", stored));
        assertNull(DesEncrypt.decodeStr("KKKKKKKK", stored));
    }
}
