/*
 * Process-wide registry, reached through getInstance, that maps each event name to its handlers
 * and to the payload class. addAction fills both maps, and getActions and getMessageClass read
 * them.
 */
package com.os.falcon.network.client.api;

import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds, for each event, the handlers registered for it and the class its messages are read into.
 */
public class FClientManager {

    private static final FClientManager INSTANCE = new FClientManager();

    /**
     * getActions returns this live map itself, so callers see registrations made later.
     */
    private final Map<String, List<FCMessageEvent<?>>> actions = new HashMap<>();

    private final Map<String, Class<? extends FMessage>> messageClasses = new HashMap<>();

    public static FClientManager getInstance() {
        return INSTANCE;
    }

    public void addAction(String event, Class<? extends FMessage> messageClass, FCMessageEvent<?> action) {
        // A second registration of the same event replaces its class but appends its handler.
        // Handlers of one event therefore run in registration order (FClientTest expects "first"
        // then "second"), and all of them share the last class given.
        this.messageClasses.put(event, messageClass);
        this.actions.computeIfAbsent(event, e -> new ArrayList<>()).add(action);
    }

    public Map<String, List<FCMessageEvent<?>>> getActions() {
        return actions;
    }

    public Class<? extends FMessage> getMessageClass(String event) {
        // Returns null for an event that was never registered.
        return messageClasses.get(event);
    }

}
