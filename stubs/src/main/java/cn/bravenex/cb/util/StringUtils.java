package cn.bravenex.cb.util;

/**
 * Stand-in for the maker's library (not available here).
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

}
