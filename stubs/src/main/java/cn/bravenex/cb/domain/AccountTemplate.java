package cn.bravenex.cb.domain;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the maker's library (not available here): a template an account owns.
 */
public class AccountTemplate {

    private String address;

    private String templateName;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
