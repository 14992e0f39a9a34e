package com.os.falcon.network.api.message;

import com.os.falcon.network.client.api.FClient;

/**
 * Handler of the messages of one event; subclass it as {@code new FCMessageEvent<X>() {...}} so
 * the payload class X can be read from the generic superclass.
 */
public abstract class FCMessageEvent<T> {

    /**
     * Runs for each received message of the event this handler is registered under.
     */
    public abstract void onMessage(FClient client, T message);

}
