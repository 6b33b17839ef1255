package stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Reads the login name and password the app sends: RSA-encrypted with the public key the app ships
 * (RSAUtil), Base64 text. The private half is rsa_private_key.pem on the server's class path.
 * A value that is not such a cipher text reads as empty, so it matches no user.
 */
final class Credentials {

    private static PrivateKey key;

    private Credentials() {
    }

    static synchronized String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            if (key == null) {
                try (InputStream in = Credentials.class.getResourceAsStream("/rsa_private_key.pem")) {
                    String pem = new String(StubServer.readAll(in), StandardCharsets.US_ASCII)
                            .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                    key = KeyFactory.getInstance("RSA")
                            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
                }
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
