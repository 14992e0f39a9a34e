/*
 * Callbacks for a client's connect, error and disconnect, each given the client concerned.
 */
package com.os.falcon.network.client.api;

public interface FClientConnectionListener {

    void onConnect(FClient client);

    void onError(FClient client);

    void onDisconnect(FClient client);

}
