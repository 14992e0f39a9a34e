/*
 * Expects FClientZeroMQ to report connect before start() returns, while no server listens. Three
 * messages sent before the server binds must then arrive in order, numbered 1, 2 and 3.
 */
package com.os.falcon.network.client.socket.zeromq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.client.socket.FLatchListener;
import com.os.falcon.network.stub.FServerStub;

import org.junit.Test;

public class FClientZeroMQTest {

    @Test
    public void deliversNumberedFramesInOrder() throws Exception {
        int port = FServerStub.freePort();
        FServerStub server = new FServerStub();
        FLatchListener listener = new FLatchListener();
        FClientZeroMQ client = new FClientZeroMQ("127.0.0.1", port);
        client.addConnectionListener(listener);
        client.start();
        // A count of 0 right after start() means onConnect already ran, although nothing listens
        // on the port yet.
        assertEquals(0, listener.connected.getCount());

        for (int i = 0; i < 3; i++) {
            client.send(new FMessage("zeroMQ"));
        }
        // The server comes up after the client: with JeroMQ 0.6.0 a connect to a peer that is
        // already listening now and then never ends its handshake.
        server.startZeroMQ(port);
        // A new client numbers its messages from 1. await discards frames of other events, such as
        // the handshake, while it searches.
        for (long sequence = 1; sequence <= 3; sequence++) {
            String json = server.await("zeroMQ");
            assertNotNull("frame " + sequence, json);
            assertEquals(sequence, new ObjectMapper().readTree(json).get("csSequence").asLong());
        }
    }

}
