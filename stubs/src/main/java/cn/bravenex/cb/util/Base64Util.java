package cn.bravenex.cb.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the maker's library (not available here).
 */
public class Base64Util {

    private Base64Util() {
    }

    public static String decoder(String base64) {
        return base64 == null ? null
            : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

}
