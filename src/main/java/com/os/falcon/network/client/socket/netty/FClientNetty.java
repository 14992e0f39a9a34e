package com.os.falcon.network.client.socket.netty;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.os.falcon.net.sdk.api.util.LogUtil;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.client.api.FClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.StandardCharsets;

/**
 * TCP client that writes and reads newline-ended "event;json" frames.
 */
public class FClientNetty extends FClient {

    /**
     * One event-loop thread per client. Channel callbacks and reconnects all run on it.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    String host;

    int port;

    /**
     * Null until assigned. It is replaced on each reconnect, so sendMessage writes to the newest
     * connection.
     */
    ChannelHandlerContext channel;

    public FClientNetty(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void doStart() throws Exception {
        ChannelFuture future = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // A frame longer than 1024 * 1024 = 1,048,576 bytes before its newline
                        // fails to decode. The newline is stripped before the string decoder.
                        ch.pipeline().addLast(new LineBasedFrameDecoder(1024 * 1024),
                                new StringDecoder(StandardCharsets.UTF_8),
                                new StringEncoder(StandardCharsets.UTF_8),
                                new FNettyClientHandler(FClientNetty.this));
                    }
                }).connect(host, port);
        // FNettyClientHandler reconnects from the event loop, which must not wait on itself.
        if (!future.channel().eventLoop().inEventLoop()) {
            // channelActive, which sends the handshake, runs on the event loop right after the
            // connect completes: the empty task waits for it, so start() returns ready to send.
            future.sync().channel().eventLoop().submit(() -> {
            }).sync();
        }
    }

    @Override
    protected void sendMessage(FMessage message) {
        try {
            // The frame is the event, ';', the JSON and '\n'. Jackson's default output escapes
            // newlines inside strings and adds none of its own, so the line decoder sees one
            // frame.
            channel.writeAndFlush(message.getEvent() + ";" + new ObjectMapper().writeValueAsString(message) + "\n");
        } catch (JsonProcessingException ex) {
            // A message Jackson cannot write is logged and dropped; the caller gets no exception.
            LogUtil.error(ex);
        }
    }

}
