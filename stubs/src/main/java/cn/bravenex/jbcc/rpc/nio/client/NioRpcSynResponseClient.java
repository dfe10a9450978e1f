package cn.bravenex.jbcc.rpc.nio.client;

/**
 * Stand-in for the maker's RPC library (not available here): one request at a time, each waiting
 * for its reply frame.
 */
public class NioRpcSynResponseClient {

    private final NioRpcClient client;

    public NioRpcSynResponseClient(NioRpcClient client) {
        this.client = client;
    }

    public boolean isActive() {
        return client.isActive();
    }

    /**
     * The reply frame, or null when the channel is down or no reply came within timeoutMs.
     */
    public synchronized String sendAndReturn(String json, long timeoutMs) {
        if (!client.isActive()) {
            return null;
        }
        client.send(json);
        try {
            return client.receive(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void close() {
        client.close();
    }

}
