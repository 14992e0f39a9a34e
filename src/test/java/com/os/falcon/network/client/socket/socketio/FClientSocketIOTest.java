package com.os.falcon.network.client.socket.socketio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.api.message.initsession.FCSInitSession;
import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientManager;
import com.os.falcon.network.client.socket.FLatchListener;
import com.os.falcon.network.stub.FServerStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs FClientSocketIO against FServerStub's Socket.IO server, which echoes initSession, ping and
 * the events it is given. The test checks that a connect is reported, that the handshake arrives,
 * that an echo round trip returns its sequence, and that stopping the server raises a disconnect.
 */
public class FClientSocketIOTest {

    @Test
    public void connectsEchoesAndSeesTheServerGo() throws Exception {
        int port = FServerStub.freePort();
        FServerStub server = new FServerStub();
        // The server listens only on the events named here, besides initSession and ping, so
        // "socketIOEcho" must be passed for it to be echoed.
        server.startSocketIO(port, "socketIOEcho");
        BlockingQueue<FMessage> received = new LinkedBlockingQueue<>();
        FClientManager.getInstance().addAction("socketIOEcho", FMessage.class, new FCMessageEvent<FMessage>() {
            @Override
            public void onMessage(FClient client, FMessage message) {
                received.add(message);
            }
        });
        FLatchListener listener = new FLatchListener();
        FClientSocketIO client = new FClientSocketIO("http://127.0.0.1:" + port + "/socket.io");
        client.addConnectionListener(listener);
        client.start();
        // Waits on the latch for up to 10 seconds instead of assuming the client is connected once
        // start() returns.
        assertTrue(listener.connected.await(10, TimeUnit.SECONDS));
        assertNotNull(server.await(FCSInitSession.EVENT));

        FMessage sent = new FMessage("socketIOEcho");
        client.send(sent);
        FMessage back = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(back);
        assertEquals(sent.getCsSequence(), back.getCsSequence());

        server.stop();
        // The server's stop must reach the client as onDisconnect within 10 seconds.
        assertTrue(listener.disconnected.await(10, TimeUnit.SECONDS));
    }

}
