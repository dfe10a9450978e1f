package cn.bravenex;

/**
 * Stand-in for the maker's chain library (not available here): the head of a chain record.
 */
public class TransHead {

    private String key;

    private String type;

    private String hash;

    private Long height;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Long getHeight() {
        return height;
    }

    public void setHeight(Long height) {
        this.height = height;
    }

}
