package cn.bravenex.api.rpc;

import cn.bravenex.RPCResultJSONObject;
import cn.bravenex.api.config.SystemConfig;
import cn.bravenex.cipher.Cipher;
import cn.bravenex.cipher.Key;
import cn.bravenex.jbcc.rpc.RPCMessage;
import cn.bravenex.jbcc.rpc.RPCResult;
import cn.bravenex.jbcc.rpc.nio.client.NioRpcClient;
import cn.bravenex.jbcc.rpc.nio.client.NioRpcSynResponseClient;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One live connection to one CE node. Queued requests are sent by the sender threads, and each
 * reply is kept under its message id until it is polled.
 */
public class NioTask {
    private final static Logger log = LogManager.getLogger("TD_API");
    private final CeNioNet net;
    private final String ip;
    private final int port;
    private final String token;
    private final Key key;
    private final String connectionId;
    private final int n;
    private final BlockingQueue<RPCMessage> requests = new LinkedBlockingQueue<>();
    /**
     * Sender threads write here while callers poll concurrently. A reply whose id is never polled
     * stays in the map.
     */
    private final Map<String, RPCResult> results = new ConcurrentHashMap<>();
    /**
     * Volatile, so the sender threads see stop() and leave their loops.
     */
    private volatile boolean status = false;
    private NioRpcSynResponseClient client;

    public NioTask(CeNioNet net, String ip, int port, Cipher cipher, String token, Key key, String connectionId, int n) {
        this.net = net;
        this.ip = ip;
        this.port = port;
        this.token = token;
        this.key = key;
        this.connectionId = connectionId;
        this.n = n;
    }

    /**
     * Opens the channel from the net's own bootstrap and starts the sender threads; throws when the
     * node does not accept the connection.
     */
    public void start() {
        client = new NioRpcSynResponseClient(new NioRpcClient(net.getNioRpcChannelFactory(), ip, port, 3000L, token, connectionId, key.getLocalCertBase64String()));
        // The client is closed before throwing, and status stays false.
        if (!client.isActive()) {
            client.close();
            throw new IllegalStateException("Can't connect to " + ip + ":" + port);
        }
        // This must be set before the threads start, or each send loop would end at once.
        status = true;
        // Each thread waits for its own reply, so n is how many requests can be in flight at once.
        for (int i = 0; i < n; i++) {
            Thread sender = new Thread(this::send, "ce-task-" + ip + "-" + i);
            sender.setDaemon(true);
            sender.start();
        }
    }

    private void send() {
        while (isStatus()) {
            try {
                // The wait is bounded so that a stopped task's threads end.
                RPCMessage msg = requests.poll(1, TimeUnit.SECONDS);
                if (msg == null) {
                    continue;
                }
                // The timeout is read per message, so a changed ce.timeout applies to the next
                // send.
                String reply = client.sendAndReturn(msg.toJsonString(), SystemConfig.getInstance().getTimeout());
                if (reply != null) {
                    results.put(msg.getMessageId(), RPCResultJSONObject.parseObject(reply, Object.class));
                } else {
                    // Nothing is stored, so poll for this id keeps giving null, and the caller has
                    // to give up by itself.
                    log.warn("[{}] no reply from ce node {}", msg.getMessageId(), ip);
                }
            } catch (InterruptedException e) {
                // An interrupt stops the whole task, ending every sender thread, not only this
                // one.
                stop();
            } catch (Exception e) {
                // The message is dropped, and the loop goes on with the next one.
                log.error("Failed to send to ce node " + ip + ": " + e.getMessage(), e);
            }
        }
    }

    public void addRequest(RPCMessage msg) {
        // The queue is unbounded, so the offer never fails. Before start() or after stop(),
        // messages wait with no thread to send them.
        requests.offer(msg);
    }

    /**
     * Hands over the reply to the message once, or null while there is none.
     */
    public RPCResult poll(String messageId) {
        // The reply is removed, so a second poll for the same id gives null.
        return results.remove(messageId);
    }

    public boolean isStatus() {
        // This is false once the channel drops, which also ends the send loops. It needs start()
        // to have set the client.
        return status && client.isActive();
    }

    public void stop() {
        status = false;
        client.close();
    }

}
