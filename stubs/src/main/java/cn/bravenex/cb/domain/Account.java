/*
 * Mutable account bean; the five-argument constructor leaves auth null and frozen false, and
 * toString writes every non-null property, keyStore included, as fastjson JSON.
 */
package cn.bravenex.cb.domain;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the maker's library (not available here): an account record.
 */
public class Account {

    private String address;

    private String crypto;

    private String keyStore;

    private String info;

    private Long timestamp;

    private Auth auth;

    private boolean frozen;

    public Account() {
    }

    public Account(String address, String crypto, String keyStore, String info, Long timestamp) {
        this.address = address;
        this.crypto = crypto;
        this.keyStore = keyStore;
        this.info = info;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCrypto() {
        return crypto;
    }

    public void setCrypto(String crypto) {
        this.crypto = crypto;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
