package cn.bravenex.jbcc.rpc.nio.handler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

/**
 * Stand-in for the maker's RPC library (not available here): opens channels from a configured
 * netty bootstrap.
 */
public class NioRpcChannelFactory {

    private final Bootstrap bootstrap;

    public NioRpcChannelFactory(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * The connected channel, or null when host:port does not accept within timeoutMs.
     */
    public Channel open(String host, int port, long timeoutMs) {
        ChannelFuture future = bootstrap.connect(host, port);
        if (future.awaitUninterruptibly(timeoutMs) && future.isSuccess()) {
            return future.channel();
        }
        future.cancel(true);
        future.channel().close();
        return null;
    }

}
