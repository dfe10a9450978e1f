package cn.bravenex.cipher;

/**
 * Stand-in for the maker's cipher library (not available here): the cipher a CE connection uses.
 */
public class Cipher {

    public enum Type {
        RSA
    }

    @SuppressWarnings("unused")
    private final Type type;

    public Cipher(Type type) {
        this.type = type;
    }

}
