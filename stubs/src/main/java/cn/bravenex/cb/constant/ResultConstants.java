package cn.bravenex.cb.constant;

/**
 * Stand-in for the maker's library (not available here): failure messages.
 */
public class ResultConstants {

    private ResultConstants() {
    }

    /**
     * The message followed by the detail, when there is one.
     */
    public static String getFailedMsg(String msg, String detail) {
        return detail == null || detail.isEmpty() ? msg : msg + detail;
    }

}
