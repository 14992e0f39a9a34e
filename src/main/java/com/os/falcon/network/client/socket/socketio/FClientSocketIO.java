/*
 * Socket.IO transport for FClient. doStart splits the configured URI into server address and path,
 * subscribes every handler in FClientManager directly to its event, relays connect, error and
 * disconnect to connection listeners and then connects. Incoming events go straight to the
 * handlers and do not pass through FClient.onMessage. Outgoing messages are emitted under their
 * event name with a JSON string body.
 */
package com.os.falcon.network.client.socket.socketio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientConnectionListener;
import com.os.falcon.network.client.api.FClientManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FClientSocketIO extends FClient {

    private Socket socket;
    private String uri;

    public FClientSocketIO(String uri) {
        this.uri = uri;
    }

    @Override
    public void doStart() throws Exception {

        String contextPath = uri.substring(uri.lastIndexOf("/"));

        String baseUri = uri.substring(0, uri.lastIndexOf("/"));

        IO.Options opts = new IO.Options();
        // forceNew gives this client its own connection, and the library reconnects by itself,
        // trying websocket before polling.
        opts.forceNew = true;
        opts.path = contextPath;
        opts.reconnection = true;
        opts.transports = new String[]{"websocket", "polling"};
        this.socket = IO.socket(baseUri, opts);

        // Only handlers registered before doStart are subscribed, since the map is read once here.
        for (String event : FClientManager.getInstance().getActions().keySet()) {
            for (FCMessageEvent mEvent : FClientManager.getInstance().getActions().get(event)) {

                this.socket.on(event, args -> {

                    // The payload type comes from the handler class's own superclass type
                    // argument, so a handler whose superclass is not parameterized receives
                    // nothing.
                    Type genericSuperClass = mEvent.getClass().getGenericSuperclass();

                    if (genericSuperClass instanceof ParameterizedType) {
                        Type[] genericTypes = ((ParameterizedType) genericSuperClass).getActualTypeArguments();

                        // The first type argument must be a plain class; a parameterized argument
                        // would make this cast throw.
                        Class scMessageClass = (Class) genericTypes[0];

                        ObjectMapper objectMapper = new ObjectMapper();

                        Object message;
                        try {
                            // The first emitted argument is parsed as JSON into the handler's
                            // message type.
                            message = objectMapper.readValue(args[0].toString(), scMessageClass);
                            mEvent.onMessage(this, message);
                        } catch (IOException ex) {
                        }
                    }
                }
                );
            }
        }

        this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs on every connect, including library reconnects, and sends the session-init
                // message with the reused session id.
                onChannelActive();
                if (!getListeners().isEmpty()) {
                    for (FClientConnectionListener listener : getListeners()) {
                        listener.onConnect(FClientSocketIO.this);
                    }
                }
            }

        }).on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (!getListeners().isEmpty()) {
                    for (FClientConnectionListener listener : getListeners()) {
                        listener.onError(FClientSocketIO.this);
                    }
                }
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                onDisconnected();

                if (!getListeners().isEmpty()) {
                    for (FClientConnectionListener listener : getListeners()) {
                        listener.onDisconnect(FClientSocketIO.this);
                    }
                }
            }
        });

        this.socket.connect();
    }

    @Override
    public void sendMessage(FMessage message) {
        try {
            // The event name goes as the Socket.IO event, not as a prefix of the body as in the
            // other transports.
            socket.emit(message.getEvent(), new ObjectMapper().writeValueAsString(message));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(FClientSocketIO.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
