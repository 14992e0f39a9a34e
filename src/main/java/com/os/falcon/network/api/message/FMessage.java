package com.os.falcon.network.api.message;

/**
 * A message of an event, numbered by the client that sends it; written as JSON by Jackson.
 */
public class FMessage {

    private String event;

    /**
     * Zero until a client sends the message. Each session numbers its sends from 1.
     */
    private long csSequence;

    /**
     * Jackson reads messages through this constructor.
     */
    public FMessage() {
    }

    public FMessage(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getCsSequence() {
        return csSequence;
    }

    public void setCsSequence(long csSequence) {
        this.csSequence = csSequence;
    }

}
