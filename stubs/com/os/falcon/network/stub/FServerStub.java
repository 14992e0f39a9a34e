package com.os.falcon.network.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.common.collect.Lists;
import com.os.falcon.network.api.message.FPing;
import com.os.falcon.network.api.message.initsession.FCSInitSession;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Stand-in for the messaging server, which is not part of this repository. It listens on
 * 127.0.0.1 over one transport (netty, socketio or zeromq), prints every frame it receives as
 * "event;json", and over netty and socketio sends each back unchanged to its sender.
 * <p>
 * Usage: {@code FServerStub netty|socketio|zeromq PORT [socketio events to serve...]}
 */
public class FServerStub {

    /**
     * Every frame received, as "event;json", in the order received.
     */
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    private final ChannelGroup connections = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    private Runnable stop;

    public static void main(String[] args) throws Exception {
        FServerStub server = new FServerStub();
        int port = Integer.parseInt(args[1]);
        switch (args[0]) {
            case "netty" -> server.startNetty(port);
            case "socketio" -> server.startSocketIO(port, Arrays.copyOfRange(args, 2, args.length));
            case "zeromq" -> server.startZeroMQ(port);
            default -> throw new IllegalArgumentException("transport: netty, socketio or zeromq");
        }
        System.out.println("Stand-in " + args[0] + " server on 127.0.0.1:" + port);
    }

    private void received(String frame) {
        System.out.println("RECEIVED " + frame);
        frames.add(frame);
    }

    public void startNetty(int port) throws InterruptedException {
        EventLoopGroup group = new NioEventLoopGroup(1);
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        connections.add(ch);
                        ch.pipeline().addLast(new LineBasedFrameDecoder(1024 * 1024),
                                new StringDecoder(StandardCharsets.UTF_8),
                                new StringEncoder(StandardCharsets.UTF_8),
                                new SimpleChannelInboundHandler<String>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, String frame) {
                                received(frame);
                                ctx.writeAndFlush(frame + "\n");
                            }
                        });
                    }
                }).bind("127.0.0.1", port).sync();
        stop = group::shutdownGracefully;
    }

    /**
     * Ends the open netty connections and keeps listening.
     */
    public void dropConnections() {
        connections.close().awaitUninterruptibly();
    }

    public void startSocketIO(int port, String... events) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketIOServer server = new SocketIOServer(config);
        for (String event : Lists.asList(FCSInitSession.EVENT, FPing.EVENT, events)) {
            server.addEventListener(event, String.class, (client, json, ackRequest) -> {
                received(event + ";" + json);
                client.sendEvent(event, json);
            });
        }
        server.start();
        stop = server::stop;
    }

    public void startZeroMQ(int port) {
        ZMQ.Socket socket = new ZContext().createSocket(SocketType.PAIR);
        socket.bind("tcp://127.0.0.1:" + port);
        new Thread(() -> {
            while (true) {
                received(socket.recvStr());
            }
        }).start();
    }

    /**
     * Stops the netty or socketio server.
     */
    public void stop() {
        stop.run();
    }

    /**
     * The JSON of the next frame received on the event, or null after 10 seconds without one.
     */
    public String await(String event) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (String frame; (frame = frames.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (frame.startsWith(event + ";")) {
                return frame.substring(event.length() + 1);
            }
        }
        return null;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

}
