/*
 * Base client that numbers each outgoing message, optionally keeps sent messages for resending
 * after a reconnect, pings the server on a timer and hands received messages to handlers
 * registered in FClientManager. Subclasses supply the transport through doStart, which connects,
 * and sendMessage, which writes one message. start runs doStart and then schedules the pings.
 * onChannelActive opens the session. onMessage trims kept messages up to the sequence the server
 * echoes back. continueSession resends whatever is still kept. Numbering, the kept queue and
 * resets all share this object's monitor.
 */
package com.os.falcon.network.client.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.EvictingQueue;
import com.os.falcon.net.sdk.api.util.LogUtil;
import com.os.falcon.network.api.message.FCMessageEvent;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.api.message.FPing;
import com.os.falcon.network.api.message.initsession.FCSInitSession;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FClient {

    /**
     * One thread runs every ping, so pings never overlap each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private Set< FClientConnectionListener> setListeners = new HashSet<>();

    /**
     * Last csSequence handed out; send adds one per message, so the first message after
     * construction or resetSession gets 1.
     */
    private long maxCSSequence = 0l;

    /**
     * csSequence of the latest received message, set by onMessage and zeroed by resetSession.
     */
    private long maxCSSequenceFromServer = 0;

    /**
     * Kept messages in ascending csSequence order; when 100000 are held, adding another evicts the
     * oldest.
     */
    private Queue< FMessage> queueMessage = EvictingQueue.create(100000);

    /**
     * Empty means no session yet; onChannelActive fills it once and then reuses it on every later
     * connect.
     */
    private String sessionId = "";

    private int maxMessageToKeep = 0;

    private boolean autoReconnect = true;

    private boolean keepMessage = false;

    private boolean isConnected = false;

    /**
     * Seconds between pings, read only when start schedules them.
     */
    private int pingPeriod = 5;

    public FClient() {
    }

    public void addConnectionListener(FClientConnectionListener listener) {
        this.setListeners.add(listener);
    }

    public Set< FClientConnectionListener> getListeners() {
        return this.setListeners;
    }

    public void start() {

        try {

            this.doStart();

            // The period must be positive, or scheduleAtFixedRate throws IllegalArgumentException,
            // which is logged below after doStart has already run; each ping goes through send, so
            // it takes a sequence number and is kept when keepMessage is on.
            scheduler.scheduleAtFixedRate(() -> {
                FPing ping = new FPing();
                this.send(ping);
            }, pingPeriod, pingPeriod, TimeUnit.SECONDS);

        } catch (Exception ex) {
            LogUtil.error(ex);
        }
    }

    public abstract void doStart() throws Exception;

    public void send(FMessage message) {

        try {
            // Serialized before the lock, so the logged csSequence is the value the message
            // carried before this call numbers it.
            LogUtil.debug("SEND: " + new ObjectMapper().writeValueAsString(message));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(FClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Numbering, keeping and writing happen under one lock, so wire order matches sequence
        // order and the kept queue stays sorted, which the trimming loop in onMessage relies on.
        synchronized (this) {
            this.maxCSSequence += 1;
            message.setCsSequence(this.maxCSSequence);
            // The session-init message is never kept, so continueSession does not replay it.
            if (!(message instanceof FCSInitSession)) {
                //keep SC/SS message for reconnecting
                if (this.keepMessage) {
                    this.queueMessage.add(message);
                }
            }
            this.sendMessage(message);
        }
    }

    protected abstract void sendMessage(FMessage message);

    public void onChannelActive() {
        if (this.sessionId == null || this.sessionId.length() == 0) {
            UUID uuid = UUID.randomUUID();
            sessionId = uuid.toString();
        }

        // Sent through send, so the init message takes the next sequence number like any other
        // message.
        this.send(new FCSInitSession(sessionId));
    }

    public void onDisconnected() {
        this.isConnected = false;
    }

    /**
     * reset session state
     */
    public synchronized void resetSession() {
        this.queueMessage.clear();
        this.maxCSSequence = 0l;
        this.maxCSSequenceFromServer = 0l;
    }

    public void onMessage(FMessage message) {
        try {
            LogUtil.debug("RECEIVED: " + new ObjectMapper().writeValueAsString(message));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(FClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The kept messages share the lock of send, which adds to them from other threads.
        synchronized (this) {
            //drop kept messages up to the acknowledged sequence number
            while (true) {
                if (this.queueMessage.isEmpty()) {
                    break;
                }
                FMessage mess = this.queueMessage.peek();
                // Stops at the first kept message newer than the received one; with kept sequences
                // 5, 6, 8 and a received csSequence of 7, it removes 5 and 6 and stops at 8.
                if (mess.getCsSequence() > message.getCsSequence()) {
                    break;
                }
                this.queueMessage.remove(mess);
            }
            //keep last sequence of SC/SS for reconnecting
            this.maxCSSequenceFromServer = message.getCsSequence();
        }

        // Runs outside the lock; every handler registered for the event name is called in turn
        // with this client, and events with no entry are ignored.
        if (FClientManager.getInstance().getActions().containsKey(message.getEvent())) {
            for (FCMessageEvent mEvent : FClientManager.getInstance().getActions().get(message.getEvent())) {
                mEvent.onMessage(this, message);
            }
        }

    }

    /**
     * resend all messages in this queue, except pings
     */
    public synchronized void continueSession() {
        while (true) {
            if (this.queueMessage.isEmpty()) {
                break;
            }
            // Each message is removed as it is resent, so the queue ends empty; sendMessage is
            // called directly, so resent messages keep their old sequence numbers and are not
            // queued again.
            FMessage mess = this.queueMessage.poll();
            if (!(mess instanceof FPing)) {
                this.sendMessage(mess);
            }
        }
    }

    public void onConnected() {
        this.isConnected = true;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isKeepMessage() {
        return keepMessage;
    }

    public void setKeepMessage(boolean keepMessage) {
        this.keepMessage = keepMessage;
    }

    public void setMaxMessageToKeep(int maxMessageToKeep
    ) {
        this.maxMessageToKeep = maxMessageToKeep;
        // Replaces the queue and discards any kept messages; a size of 0 keeps nothing and a
        // negative size makes EvictingQueue.create throw IllegalArgumentException.
        this.queueMessage = EvictingQueue.create(maxMessageToKeep);
    }

    public void setPingPeriod(int pingPeriod
    ) {
        // Affects only a later call to start, because the schedule reads the period once.
        this.pingPeriod = pingPeriod;
    }

}
