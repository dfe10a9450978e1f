package cn.bravenex.jbcc.rpc.nio.client;

import cn.bravenex.jbcc.rpc.nio.handler.NioRpcChannelFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's RPC library (not available here): one channel to one node, keeping the
 * frames that come back in order. It sends no login frame: the CE node stand-in asks for none.
 */
public class NioRpcClient {

    private final Channel channel;

    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    public NioRpcClient(NioRpcChannelFactory factory, String host, int port, long timeoutMs,
                        String token, String connectionId, String localCert) {
        channel = factory.open(host, port, timeoutMs);
        if (channel != null) {
            channel.pipeline().addLast(new SimpleChannelInboundHandler<String>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, String frame) {
                    frames.offer(frame);
                }
            });
        }
    }

    public boolean isActive() {
        return channel != null && channel.isActive();
    }

    void send(String frame) {
        frames.clear();
        channel.writeAndFlush(frame);
    }

    String receive(long timeoutMs) throws InterruptedException {
        return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() {
        if (channel != null) {
            channel.close();
        }
    }

}
