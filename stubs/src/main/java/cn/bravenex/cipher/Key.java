package cn.bravenex.cipher;

/**
 * Stand-in for the maker's cipher library (not available here): this client's local certificate,
 * the Base64 of its public key.
 */
public class Key {

    private final String localCertBase64;

    public Key(String localCertBase64) {
        this.localCertBase64 = localCertBase64;
    }

    public String getLocalCertBase64String() {
        return localCertBase64;
    }

}
