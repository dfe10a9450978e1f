package cn.bravenex.jbcc;

/**
 * Stand-in for the maker's chain library (not available here).
 */
public class ParameterException extends RuntimeException {

    public ParameterException(String message) {
        super(message);
    }

}
