package cn.bravenex.cb.domain;

/**
 * Stand-in for the maker's library (not available here): an account's authority.
 */
public enum Auth {
    SUPER
}
