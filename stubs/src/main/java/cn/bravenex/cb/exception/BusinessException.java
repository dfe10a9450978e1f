package cn.bravenex.cb.exception;

/**
 * Stand-in for the maker's library (not available here): a failure reported to the caller.
 */
public class BusinessException extends Exception {

    public BusinessException(String message) {
        super(message);
    }

}
