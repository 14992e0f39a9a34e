/*
 * Netty inbound handler that connects channel lifecycle events to an FClientNetty and turns each
 * incoming text frame of the form "event;json" into an FMessage for the client's onMessage.
 */
package com.os.falcon.network.client.socket.netty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.os.falcon.net.sdk.api.util.LogUtil;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.client.api.FClientManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class FNettyClientHandler extends SimpleChannelInboundHandler< String> {

    private FClientNetty client;

    public FNettyClientHandler(FClientNetty client) {
        this.client = client;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        LogUtil.info("Disconnected!!!");
        this.client.onDisconnected();
        // After marking the client disconnected, calling doStart again opens a new connection.
        this.client.doStart();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        LogUtil.info("Connected to " + this.client.host + ":" + this.client.port);
        // The context is stored before onChannelActive runs, because that call sends the
        // session-init message at once.
        this.client.channel = ctx;
        this.client.onChannelActive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtil.error(cause);
        ctx.close();
        // There is no reconnect here; closing an active channel makes Netty fire channelInactive,
        // which reconnects.
        this.client.onDisconnected();

    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String content) throws Exception {
        
        // Only the first semicolon splits the frame, so "chat;{\"a\":\"x;y\"}" gives event "chat"
        // and the rest as JSON; a frame with no semicolon makes substring throw.
        int firstSemicolonIndex = content.indexOf(";");

        String event = content.substring(0, firstSemicolonIndex);
        String jsonContent = content.substring(firstSemicolonIndex + 1);
        
        Class cls = FClientManager.getInstance().getMessageClass(event);
        // Event names with no registered message class are dropped without being parsed.
        if (cls != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            FMessage message = (FMessage) objectMapper.readValue(jsonContent, cls);
            this.client.onMessage(message);
        }

    }

}
