/*
 * Command-line client: args[0] picks the transport (netty, socketio or zeromq), args[1] and
 * args[2] give host and port, and every later argument is sent as one "text" message. Before
 * start(), main registers the "text" handler in the process-wide FClientManager and attaches a
 * listener that prints connect, error and disconnect, so a reply that comes back finds its class
 * and handler there. After sending, it waits three seconds for replies and then ends the JVM.
 */
package com.os.falcon.network.example;

import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientConnectionListener;
import com.os.falcon.network.client.api.FClientManager;
import com.os.falcon.network.client.socket.netty.FClientNetty;
import com.os.falcon.network.client.socket.socketio.FClientSocketIO;
import com.os.falcon.network.client.socket.zeromq.FClientZeroMQ;

/**
 * A caller of the library: {@code FExample netty|socketio|zeromq HOST PORT TEXT...} sends each
 * text as a message, prints each one that comes back, and exits after a few seconds.
 */
public class FExample {

    /**
     * Payload of the "text" event; it adds one text field to what FMessage carries.
     */
    public static class FTextMessage extends FMessage {

        public static final String EVENT = "text";

        private String text;

        /**
         * Jackson needs a no-argument constructor to read JSON into this class, and this one also
         * fixes the event to "text".
         */
        public FTextMessage() {
            super(EVENT);
        }

        /**
         * this() runs first, so the event is set before the text.
         */
        public FTextMessage(String text) {
            this();
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

    }

    public static void main(String[] args) throws Exception {
        // Too few arguments throw ArrayIndexOutOfBoundsException, and a port that is not a number
        // throws NumberFormatException.
        String host = args[1];
        int port = Integer.parseInt(args[2]);
        FClient client = switch (args[0]) {
            case "netty" -> new FClientNetty(host, port);
            // Socket.IO takes an http URL built from host and port, ending in the path /socket.io,
            // where the other two transports take host and port apart.
            case "socketio" -> new FClientSocketIO("http://" + host + ":" + port + "/socket.io");
            case "zeromq" -> new FClientZeroMQ(host, port);
            default -> throw new IllegalArgumentException("transport: netty, socketio or zeromq");
        };
        // The registration is global: it applies to every client in the JVM, not only to this one.
        FClientManager.getInstance().addAction(FTextMessage.EVENT, FTextMessage.class, new FCMessageEvent<FTextMessage>() {
            @Override
            public void onMessage(FClient client, FTextMessage message) {
                System.out.println("Received '" + message.getText() + "' #" + message.getCsSequence());
            }
        });
        client.addConnectionListener(new FClientConnectionListener() {
            @Override
            public void onConnect(FClient client) {
                System.out.println("Connected");
            }

            @Override
            public void onError(FClient client) {
                System.out.println("Error");
            }

            @Override
            public void onDisconnect(FClient client) {
                System.out.println("Disconnected");
            }
        });
        client.setPingPeriod(1);
        client.start();
        // Starts at 3 to skip transport, host and port; with no texts, nothing is sent.
        for (int i = 3; i < args.length; i++) {
            client.send(new FTextMessage(args[i]));
        }
        Thread.sleep(3000);
        // exit(0) ends the JVM even while transport threads, such as Netty's non-daemon event
        // loop, are still running.
        System.exit(0);
    }

}
