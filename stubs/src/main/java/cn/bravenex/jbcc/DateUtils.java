package cn.bravenex.jbcc;

/**
 * Stand-in for the maker's chain library (not available here).
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

}
