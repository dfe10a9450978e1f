package cn.bravenex.cb.domain;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Stand-in for the maker's library (not available here): one state of a contract; oprMap keeps
 * the operation's args, each as the Base64 of its JSON.
 */
public class ContractState {

    private String name;

    private String operator;

    private String operation;

    private Map<String, Object> oprMap;

    private String compiled;

    private Map<String, String> attributes;

    private boolean frozen;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Map<String, Object> getOprMap() {
        return oprMap;
    }

    public void setOprMap(Map<String, Object> oprMap) {
        this.oprMap = oprMap;
    }

    public String getCompiled() {
        return compiled;
    }

    public void setCompiled(String compiled) {
        this.compiled = compiled;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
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
