/*
 * Maintains Netty RPC connections to the peers listed in the ip table and fans requests out to
 * them. The constructor builds a client bootstrap that frames UTF-8 strings with a 4-byte length
 * prefix. start launches a discovery thread, which asks each address for its Node, and a
 * supervisor thread, which every two seconds creates or stops one NioTask per known node according
 * to its status. request sends a clone of a message to every live task; resphone polls those tasks
 * for replies to one message id until enough arrive or the timeout passes. The volatile status
 * flag is shared by both threads, and stop clears it to end them.
 */
package cn.bravenex.api.rpc;

import cn.bravenex.RPCResultJSONObject;
import cn.bravenex.cipher.Cipher;
import cn.bravenex.cipher.Key;
import cn.bravenex.jbcc.PBFT;
import cn.bravenex.jbcc.Result;
import cn.bravenex.jbcc.net.info.Node;
import cn.bravenex.jbcc.net.nio.NioNet;
import cn.bravenex.jbcc.rpc.RPCBatchResult;
import cn.bravenex.jbcc.rpc.RPCMessage;
import cn.bravenex.jbcc.rpc.RPCResult;
import cn.bravenex.jbcc.rpc.nio.client.NioRpcClient;
import cn.bravenex.jbcc.rpc.nio.client.NioRpcSynResponseClient;
import cn.bravenex.jbcc.rpc.nio.handler.NioRpcChannelFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CeNioNet extends NioNet {
    private final static Logger log = LogManager.getLogger("TD_API");
    private final Bootstrap bootstrap;
    private EventLoopGroup workGroup;
    /**
     * Volatile so that both background loops see the change made by stop.
     */
    private volatile boolean status = true;
    /**
     * Built as a set, so duplicate addresses collapse; its size caps the number of tasks and is
     * the reply count at which resphone returns early.
     */
    private HashSet<String> iptables;
    /**
     * Keyed by node id; filled by the discovery thread and by addNodeToNodes, and read by the
     * supervisor loop.
     */
    private Hashtable<String, Node> nodes = new Hashtable<>();
    private int serverPort;
    private Cipher cipher;
    private String token;
    private Key key;
    private String connectionId;
    /**
     * Starts at 1; getMinNodeSize overwrites it, and resphone uses it as the timeout threshold.
     */
    private int minOnlineNodes = 1;
    private NioRpcChannelFactory nioRpcChannelFactory;
    /**
     * Keyed by node id, the same key as nodes; only startNode adds or removes entries.
     */
    private Map<String, NioTask> taskList = new ConcurrentHashMap<>();

    public CeNioNet(String[] iptables, int serverPort, Cipher cipher, String token, Key key, String connectionId) {
        super(iptables, serverPort, cipher, token, key, connectionId);
        this.iptables = new HashSet<>(Arrays.asList(iptables));
        this.serverPort = serverPort;
        this.cipher = cipher;
        this.token = token;
        this.key = key;
        this.connectionId = connectionId;
        this.bootstrap = new Bootstrap();
        workGroup = new NioEventLoopGroup();
        this.bootstrap.group(workGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.config().setAllocator(UnpooledByteBufAllocator.DEFAULT);
                        // Inbound frames read a 4-byte length at offset 0 and then strip it;
                        // outbound strings get the same prefix, e.g. "abc" becomes the length 3
                        // followed by the three bytes.
                        ch.pipeline()
                                .addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
                                .addLast(new LengthFieldPrepender(4))
                                .addLast(new StringDecoder(CharsetUtil.UTF_8))
                                .addLast(new StringEncoder(CharsetUtil.UTF_8));
                    }
                });
        // The same factory is reused by the discovery clients in asynGetNodesByIpTable.
        nioRpcChannelFactory = new NioRpcChannelFactory(this.bootstrap);
    }

    @Override
    public void start() {
        // Discovery runs on its own thread, so nodes may still be empty during the supervisor's
        // first passes.
        asynGetNodesByIpTable();
        new Thread(() -> {
            while (true) {
                // On stop, each task is stopped before the loop exits; until then every exception,
                // including an interrupt, is swallowed and the loop carries on.
                if (!this.status) {
                    taskList.forEach((k, v) -> {
                        v.stop();
                    });
                    break;
                }
                try {
                    log.info("ce node size=" + nodes.size());
                    log.info("ce task size=" + taskList.size());
                    nodes.forEach((id, node) -> {
                        startNode(id, node);
                    });
                    Thread.sleep(2000);
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Reconciles one node with its task. A task that is no longer live is dropped first, so a
     * replacement can be created in the same pass. DIE or OUT nodes lose their task. Other nodes
     * get a new task only while there are fewer tasks than addresses.
     */
    private void startNode(String id, Node node) {
        log.info("serverip={}, status={}", node.serverIP(), node.getStatus());
        NioTask t = taskList.get(id);
        if (t != null && !t.isStatus()) {
            t.stop();
            taskList.remove(id);
            t = null;
        }
        if (Node.NodeStatus.DIE.equals(node.getStatus()) || Node.NodeStatus.OUT.equals(node.getStatus())) {
            if (t != null && t.isStatus()) {
                t.stop();
                taskList.remove(id);
            }
            log.warn("dead node id=" + node.getId());
        } else if (t == null && taskList.size() < iptables.size()) {
            try {
                t = new NioTask(this, node.serverIP(), this.serverPort, this.cipher, this.token, this.key, this.connectionId, 1);
                t.start();
                taskList.put(id, t);
            } catch (Exception e) {
                log.error("Failed to connect ce node: " + node.serverIP() + " " + e.getMessage(), e);
                // A failed connect leaves no entry, so the next pass, about 2 s later, retries it.
                return;
            }
        }

        // Catches a task that has already reported itself not live right after it was created.
        if (t != null) {
            if (!t.isStatus()) {
                t.stop();
                taskList.remove(id);
            }
        }
    }

    @Override
    public void request(RPCMessage msg) {
        taskList.forEach((k, v) -> {
            if (v != null && v.isStatus()) {
                msg.setTarget(k);
                v.addRequest(msg.clone());
            } else {
                log.error("Request error {}.", k);
            }
        });
    }

    @Override
    public RPCBatchResult resphone(String messageId, long timeOut) {
        RPCBatchResult rpcBatchResult = RPCBatchResult.newInstance();
        long start = System.currentTimeMillis();
        log.info("[" + messageId + "] response ce task list: " + taskList.size());
        List<NioTask> tasks = new ArrayList<>(taskList.size() + 3);
        taskList.forEach((k, v) -> {
            if (v != null) {
                tasks.add(v);
            }
        });
        log.info("[" + messageId + "] response ce tasks: " + tasks.size());
        while (true) {
            tasks.forEach(v -> {
                if (v != null) {
                    RPCResult reply = v.poll(messageId);
                    if (reply != null) {
                        Result result = new Result();
                        result.setStatus(reply.getStatus());
                        result.setEntity(reply.getEntity());
                        result.setMsg(reply.getMsg());
                        rpcBatchResult.add(result);
                    }
                }
            });
            if (rpcBatchResult.size() >= iptables.size()) {
                return rpcBatchResult;
            }
            if ((System.currentTimeMillis() - start) > timeOut) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        if (rpcBatchResult.size() < this.minOnlineNodes) {
            rpcBatchResult.isTimeOut(true);
            return rpcBatchResult;
        }
        log.info("[{}] ce result size = {}", this.serverPort, rpcBatchResult.size());
        return rpcBatchResult;
    }

    public NioRpcChannelFactory getNioRpcChannelFactory() {
        return nioRpcChannelFactory;
    }

    @Override
    public int getTaskSize() {
        int size;
        synchronized (taskList) {
            size = this.taskList.size();
        }
        return size;
    }

    /**
     * Counts METRONOMER nodes, raises the count to at least the address count, and stores it in
     * minOnlineNodes. It returns the PBFT minimum for that count. For example, 2 METRONOMER nodes
     * and 4 addresses store 4 and return PBFT.getMinByCount(4).
     */
    public int getMinNodeSize() {
        minOnlineNodes = 0;
        nodes.forEach((k, v) -> {
            if (v.getStatus() == Node.NodeStatus.METRONOMER) {
                minOnlineNodes++;
            }
        });
        if (minOnlineNodes < iptables.size()) {
            minOnlineNodes = iptables.size();
        }
        return PBFT.getMinByCount(minOnlineNodes);
    }

    @Override
    public void addNodeToNodes(Node node) {
        if (nodes.get(node.getId()) == null) {
            nodes.put(node.getId(), node);
        } else {
            Node n = nodes.get(node.getId());
            n.setStatus(node.getStatus());
        }
    }

    private void asynGetNodesByIpTable() {
        new Thread(() -> {
            //数据检查集合
            HashMap<String, Boolean> flags = new HashMap<>();
            iptables.forEach(v -> {
                if (v != null && v.length() > 0) {
                    flags.put(v, false);
                }
            });
            // One synchronous client per unanswered address, reused across rounds until that
            // address answers.
            HashMap<String, NioRpcSynResponseClient> clients = new HashMap<>();
            while (true) {
                if (!status) {
                    break;
                }
                try {
                    // The sleep comes first, so the first query goes out about one second after
                    // start.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                flags.forEach((k, v) -> {
                    try {
                        if (v) {
                            return;
                        }
                        NioRpcSynResponseClient client = clients.get(k);
                        if (client == null) {
                            client = new NioRpcSynResponseClient(new NioRpcClient(nioRpcChannelFactory, k, serverPort, 3000L, token, connectionId, key.getLocalCertBase64String()));
                            // An inactive client is closed without being cached, and a fresh one
                            // is tried on the next round.
                            if (!client.isActive()) {
                                client.close();
                                client = null;
                                return;
                            }
                            clients.put(k, client);
                        }
                        RPCMessage requestNodeMsg = new RPCMessage();
                        requestNodeMsg.setTarget(k);
                        requestNodeMsg.setTargetType(RPCMessage.TargetType.REQUEST_NODE);
                        requestNodeMsg.setSender(connectionId);
                        String resultStr = client.sendAndReturn(requestNodeMsg.toJsonString(), 5000L);
                        if (resultStr != null) {
                            RPCResult<Node> r = RPCResultJSONObject.parseObject(resultStr, Node.class);
                            if (r != null && r.getEntity() != null) {
                                Node node = r.getEntity();
                                log.info("初次收到node=" + node.toJSONString());
                                // Unlike addNodeToNodes, this replaces any stored Node with the
                                // same id.
                                nodes.put(node.getId(), node);
                                client.close();
                                clients.remove(k);
                                flags.put(k, true);
                            }
                        }
                    } catch (Exception e) {
                        log.error("request error server ip=" + k, e);
                    }

                });
                // The thread ends once the number of answered addresses reaches the address count,
                // or when status is cleared.
                long count = flags.values().stream().filter(value -> value).count();
                if (count >= iptables.size()) {
                    break;
                }
            }
        }).start();
    }

    @Override
    public List<Node> getNodes() {
        return nodes.entrySet().stream().filter(en -> en.getValue() != null).map(en -> en.getValue()).collect(Collectors.toList());
    }

    public void stop() {
        // Both loops see the flag on their next check; the supervisor then stops its tasks within
        // about two seconds.
        status = false;
        workGroup.shutdownGracefully();
    }

}
