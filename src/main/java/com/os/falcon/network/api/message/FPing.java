/*
 * Keep-alive message with event "ping" and no fields of its own.
 */
package com.os.falcon.network.api.message;

public class FPing extends FMessage {

    public static final String EVENT = "ping";

    public FPing() {
        super(EVENT);
    }

}
