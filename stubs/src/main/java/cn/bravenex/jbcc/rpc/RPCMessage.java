package cn.bravenex.jbcc.rpc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's RPC library (not available here): one request to a node.
 */
public class RPCMessage {

    public enum TargetType {
        REQUEST_NODE, CREATE_CONTRACT, RUN_CONTRACT, FREEZE_CONTRACT, UNFREEZE_CONTRACT,
        UPDATE_CONTRACT, MIGRATE_CONTRACT, QUERY_ATTR
    }

    private String sender;

    private String target;

    private String messageId;

    private TargetType targetType;

    private Map<String, String> command;

    @Override
    public RPCMessage clone() {
        RPCMessage copy = new RPCMessage();
        copy.setSender(sender);
        copy.setTarget(target);
        copy.setMessageId(messageId);
        copy.setTargetType(targetType);
        copy.setCommand(new HashMap<>(command));
        return copy;
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public Map<String, String> getCommand() {
        return command;
    }

    public void setCommand(Map<String, String> command) {
        this.command = command;
    }

}
