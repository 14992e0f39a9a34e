/*
 * JUnit 4 makes a new test object, and so a new client, for each test method, but handlers added
 * to the FClientManager singleton stay for later tests. Each test sends, then drains and inspects
 * the queue through sentSequences, and compares csSequence lists.
 */
package com.os.falcon.network.client.socket.zeromq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.api.message.FPing;
import com.os.falcon.network.api.message.initsession.FCSInitSession;
import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules of FClient, through a FClientZeroMQ that is not started: what it hands to
 * sendMessage stays in its outgoing queue.
 */
public class FClientTest {

    /**
     * Port 1 is never contacted, because start() is never called.
     */
    private final FClientZeroMQ client = new FClientZeroMQ("127.0.0.1", 1);

    /**
     * Returns the queued sequence numbers in queue order and clears the queue, so the next call
     * sees only messages queued after this one.
     */
    private List<Long> sentSequences() {
        List<Long> sequences = new ArrayList<>();
        for (FMessage message : client.queueMessages) {
            sequences.add(message.getCsSequence());
        }
        client.queueMessages.clear();
        return sequences;
    }

    @Test
    public void sequencesStartAtOneAgainAfterReset() {
        // Two sends are expected to be numbered 1 and 2, and after resetSession numbering starts
        // again at 1.
        client.send(new FMessage("a"));
        client.send(new FMessage("a"));
        assertEquals(List.of(1L, 2L), sentSequences());
        client.resetSession();
        client.send(new FMessage("a"));
        assertEquals(List.of(1L), sentSequences());
    }

    @Test
    public void continueSessionResendsKeptMessagesButNoHandshakeNorPing() {
        client.setKeepMessage(true);
        // These four are numbered 1 (handshake), 2, 3 (ping) and 4; continueSession is expected to
        // resend only 2 and 4, with their numbers unchanged.
        client.send(new FCSInitSession("s"));
        client.send(new FMessage("a"));
        client.send(new FPing());
        client.send(new FMessage("a"));
        // Drains the first sends, so that only the resends are counted.
        sentSequences();
        client.continueSession();
        assertEquals(List.of(2L, 4L), sentSequences());
    }

    @Test
    public void keepsOnlyTheNewestAndDropsWhatIsAcknowledged() {
        client.setKeepMessage(true);
        // Five sends numbered 1 to 5 with room for 3 kept: only the newest three, 3, 4 and 5, are
        // resent.
        client.setMaxMessageToKeep(3);
        for (int i = 0; i < 5; i++) {
            client.send(new FMessage("a"));
        }
        sentSequences();
        client.continueSession();
        assertEquals(List.of(3L, 4L, 5L), sentSequences());

        // Numbering continues at 6 to 10 without a reset, so at most 8, 9 and 10 are kept.
        for (int i = 0; i < 5; i++) {
            client.send(new FMessage("a"));
        }
        sentSequences();
        FMessage ack = new FMessage("a");
        ack.setCsSequence(9);
        // An ordinary incoming message acts as the acknowledgement: its csSequence of 9 drops kept
        // messages 9 and below, so only 10 is resent.
        client.onMessage(ack);
        client.continueSession();
        assertEquals(List.of(10L), sentSequences());
    }

    @Test
    public void acknowledgementsOnAnotherThreadLoseNoKeptMessage() throws Exception {
        client.setKeepMessage(true);
        Thread sender = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                client.send(new FMessage("a"));
            }
        });
        sender.start();
        FMessage ack = new FMessage("a");
        for (long i = 0; sender.isAlive(); i++) {
            // Capped at 10000, so 10001 to 20000 are never acknowledged. An acknowledgement may
            // name a number that has not been sent yet.
            ack.setCsSequence(Math.min(i, 10000));
            client.onMessage(ack);
        }
        sender.join();
        // Repeats the ack of 10000 in case the loop ended before its counter reached 10000.
        ack.setCsSequence(10000);
        client.onMessage(ack);
        sentSequences();
        client.continueSession();
        List<Long> sequences = sentSequences();
        assertEquals(10000, sequences.size());
        assertEquals(10001L, (long) sequences.get(0));
    }

    @Test
    public void onMessageRunsEveryHandlerOfTheEventInOrder() {
        List<String> calls = new ArrayList<>();
        for (String name : List.of("first", "second")) {
            FClientManager.getInstance().addAction("rules", FMessage.class, new FCMessageEvent<FMessage>() {
                @Override
                public void onMessage(FClient client, FMessage message) {
                    calls.add(name);
                }
            });
        }
        client.onMessage(new FMessage("rules"));
        assertEquals(List.of("first", "second"), calls);
    }

    @Test
    public void secondChannelActiveReusesTheSessionId() {
        client.onChannelActive();
        client.onChannelActive();
        String first = ((FCSInitSession) client.queueMessages.poll()).getSessionId();
        assertFalse(first.isEmpty());
        assertEquals(first, ((FCSInitSession) client.queueMessages.poll()).getSessionId());
    }

}
