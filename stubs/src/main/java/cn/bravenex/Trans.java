/*
 * Stub record: only the four-argument constructor sets a hash, from type, key and data joined with
 * no separator and UTF-8 encoded; account, signMap and height stay null.
 */
package cn.bravenex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for the maker's chain library (not available here): one chain record. Its hash is the
 * hex SHA-256 of its type, key and data.
 */
public class Trans extends TransHead {

    private String data;

    private String account;

    private Long timestamp;

    private Map<String, String> signMap;

    public Trans() {
    }

    public Trans(String key, String type, String data, Long timestamp) {
        setKey(key);
        setType(type);
        this.data = data;
        this.timestamp = timestamp;
        setHash(sha256Hex(type + key + data));
    }

    public static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, String> getSignMap() {
        return signMap;
    }

    public void setSignMap(Map<String, String> signMap) {
        this.signMap = signMap;
    }

}
