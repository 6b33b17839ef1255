package stubserver;

/** Reads the login name and password the app sends (RSA-encrypted with the app's public key). */
final class Credentials {

    private Credentials() {
    }

    static String decode(String value) {
        return value;
    }
}
