/*
 * Checks that the string RSAUtil.getRsaStr produces for a login field can be read back as the
 * original UTF-8 text. The test loads the PKCS#8 private key from the server's PEM file, sets up
 * an RSA cipher with PKCS#1 v1.5 padding to decrypt, and then sends one mixed Chinese and Latin
 * string through both sides.
 */
package com.neusoft.snap.pingan.views;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the login form sends through RSAUtil is read back with the private half the server holds. */
@RunWith(RobolectricTestRunner.class)
public class RSAUtilTest {

    @Test
    public void serverPrivateKeyDecryptsLoginField() throws Exception {
        String pem = new String(Files.readAllBytes(
                Paths.get("stubs/server/resources/rsa_private_key.pem")), Charset.forName("UTF-8"));
        // Strips the PEM armour lines and all whitespace, leaving only the Base64 body, which
        // decodes to the DER bytes that PKCS8EncodedKeySpec expects.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        String sent = RSAUtil.getRsaStr("密码abc12345");
        byte[] plain = cipher.doFinal(Base64.decode(sent, Base64.DEFAULT));
        assertEquals("密码abc12345", new String(plain, Charset.forName("UTF-8")));
    }
}
