/*
 * Connection listener whose two one-shot latches let a test block until the first connect or the
 * first disconnect. Later events of the same kind change nothing, and errors are ignored.
 */
package com.os.falcon.network.client.socket;

import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientConnectionListener;

import java.util.concurrent.CountDownLatch;

/**
 * A connection listener for the tests to wait on.
 */
public class FLatchListener implements FClientConnectionListener {

    public final CountDownLatch connected = new CountDownLatch(1);

    public final CountDownLatch disconnected = new CountDownLatch(1);

    @Override
    public void onConnect(FClient client) {
        connected.countDown();
    }

    @Override
    public void onError(FClient client) {
    }

    @Override
    public void onDisconnect(FClient client) {
        disconnected.countDown();
    }

}
