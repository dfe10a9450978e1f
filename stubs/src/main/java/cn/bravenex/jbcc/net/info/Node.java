package cn.bravenex.jbcc.net.info;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the maker's net library (not available here): one node, as a node reports itself.
 */
public class Node {

    public enum NodeStatus {
        METRONOMER, DIE, OUT
    }

    private String id;

    private String ip;

    private NodeStatus status;

    public Node() {
    }

    public Node(String id, String ip, NodeStatus status) {
        this.id = id;
        this.ip = ip;
        this.status = status;
    }

    public String serverIP() {
        return ip;
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public NodeStatus getStatus() {
        return status;
    }

    public void setStatus(NodeStatus status) {
        this.status = status;
    }

}
