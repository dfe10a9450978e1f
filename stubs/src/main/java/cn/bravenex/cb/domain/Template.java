package cn.bravenex.cb.domain;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the maker's library (not available here): a template record; sourceCode is the
 * Base64 of the gzipped source.
 */
public class Template {

    private String name;

    private String description;

    private String sourceCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
