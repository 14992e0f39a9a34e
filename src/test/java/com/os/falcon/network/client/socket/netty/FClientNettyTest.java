/*
 * Runs FClientNetty against FServerStub's netty server, which echoes each line back. The test
 * checks the handshake, an echo round trip, the ping, and that after the server drops the
 * connection the client reconnects on a new channel context with the same session id. It reads the
 * package-private channel field to tell one connection from the next.
 */
package com.os.falcon.network.client.socket.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.api.message.FPing;
import com.os.falcon.network.api.message.initsession.FCSInitSession;
import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientManager;
import com.os.falcon.network.stub.FServerStub;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FClientNettyTest {

    /**
     * Reads sessionId from the handshake JSON; a null handshake, meaning await timed out, fails
     * with "no handshake".
     */
    private static String sessionId(String handshake) throws Exception {
        assertNotNull("no handshake", handshake);
        return new ObjectMapper().readTree(handshake).get("sessionId").asText();
    }

    @Test
    public void talksToTheServerAndReconnectsToTheSameSession() throws Exception {
        int port = FServerStub.freePort();
        FServerStub server = new FServerStub();
        server.startNetty(port);
        BlockingQueue<FMessage> received = new LinkedBlockingQueue<>();
        // Only "nettyEcho" gets a handler, so the echo of "nettyUnregistered" arrives with no
        // class or handler registered.
        FClientManager.getInstance().addAction("nettyEcho", FMessage.class, new FCMessageEvent<FMessage>() {
            @Override
            public void onMessage(FClient client, FMessage message) {
                received.add(message);
            }
        });
        FClientNetty client = new FClientNetty("127.0.0.1", port);
        client.setPingPeriod(1);
        client.start();
        // The handshake is awaited here; await gives up after 10 seconds and returns null.
        String session = sessionId(server.await(FCSInitSession.EVENT));
        assertFalse(session.isEmpty());
        ChannelHandlerContext first = client.channel;

        // The server also echoes this unregistered event, and the assertions below expect the same
        // context, still active, afterwards: such a reply must not cost the connection.
        client.send(new FMessage("nettyUnregistered"));
        FMessage sent = new FMessage("nettyEcho");
        client.send(sent);
        FMessage back = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(back);
        // Equal numbers show that the echoed JSON carried the csSequence that sent holds after
        // send().
        assertEquals(sent.getCsSequence(), back.getCsSequence());
        assertSame(first, client.channel);
        assertTrue(first.channel().isActive());

        // With setPingPeriod(1) set earlier, a ping is expected within the 10-second await.
        assertNotNull("no ping", server.await(FPing.EVENT));

        // dropConnections closes only the open connections and keeps listening, so the client can
        // reconnect. The same session id in the new handshake plus a different context together
        // show a reconnect into the same session.
        server.dropConnections();
        assertEquals(session, sessionId(server.await(FCSInitSession.EVENT)));
        assertNotSame(first, client.channel);
        server.stop();
    }

}
