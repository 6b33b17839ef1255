/*
 * Turns a plain string into Base64 text encrypted with the embedded RSA public key, for sending
 * login fields. Each call decodes and parses the key, then encrypts the UTF-8 bytes with PKCS#1
 * v1.5 padding.
 */
package com.neusoft.snap.pingan.views;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 登录名、密码的 RSA 加密<br>
 * The app ships only the public key below (X.509, Base64). The server holds the private half;
 * the stand-in server reads it from stubs/server/resources/rsa_private_key.pem.
 */
public class RSAUtil {

    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnZ3v3LnFawTAuPN2aaS2fvZHnEcunBeMt/VElJ7j0T03qxeRSgcmc3yx291pKbc91a/ti+HCbzqJ5/l1qv3Ozjh1ileC7yeBmhr+2gbV+XXKd5o/HMCJHAaNqw4+iP90gSAIZ/D6cjA2G6Ix/7We81ErTwBvgI6HpW6lD15VlyTGdIKmsRHPB++WSwpjCwYqnQbui0s9M4gM5clANj34Kn4oMJv7mZRhlD9aQ6PAoSiR3Ag/LQwG+DtMz1RIevcMCMcLCSJsojqePB9ol8EQx8LOCvNZAvRk8/tlsM54mGfVYMrsK9DwzEE4qRmZL9tc9n1II8h6xC/T2TweOOHXgwIDAQAB";

    /**
     * PKCS#1 v1.5 encryption padding is random, so the same input gives different output on each
     * call. The receiving side must decrypt rather than compare ciphertexts.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 用公钥加密，返回 Base64 文本；空串不加密（登录页据此判断未填写），加密失败时也返回空串
     */
    public static String getRsaStr(String plain) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        try {
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Input longer than the key allows makes doFinal throw IllegalBlockSizeException,
            // which is a GeneralSecurityException, so it also ends in the empty-string result.
            byte[] encrypted = cipher.doFinal(plain.getBytes(Charset.forName("UTF-8")));
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e("RSAUtil", "RSA加密失败", e);
            return "";
        }
    }
}
