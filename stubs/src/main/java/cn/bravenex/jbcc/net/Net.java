package cn.bravenex.jbcc.net;

import cn.bravenex.jbcc.net.info.Node;
import cn.bravenex.jbcc.rpc.RPCBatchResult;
import cn.bravenex.jbcc.rpc.RPCMessage;

import java.util.List;

/**
 * Stand-in for the maker's net library (not available here): a set of nodes that requests go to
 * and replies come from.
 */
public abstract class Net {

    public abstract void start();

    public abstract void request(RPCMessage msg);

    public abstract RPCBatchResult resphone(String messageId, long timeOut);

    public abstract int getTaskSize();

    public abstract void addNodeToNodes(Node node);

    public abstract List<Node> getNodes();

}
