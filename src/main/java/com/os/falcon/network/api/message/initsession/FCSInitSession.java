package com.os.falcon.network.api.message.initsession;

import com.os.falcon.network.api.message.FMessage;

/**
 * The session handshake a client sends on every connect.
 */
public class FCSInitSession extends FMessage {

    public static final String EVENT = "initSession";

    /**
     * A later connect of the same client sends this same id again, so the session continues.
     */
    private String sessionId;

    public FCSInitSession(String sessionId) {
        super(EVENT);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

}
