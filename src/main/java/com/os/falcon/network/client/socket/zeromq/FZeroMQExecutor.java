/*
 * Shared cached thread pool for ZeroMQ work: it creates threads on demand, reuses idle ones, names
 * them zeromq-0, zeromq-1 and so on, and makes them daemons so they do not keep the JVM from
 * exiting.
 */
package com.os.falcon.network.client.socket.zeromq;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FZeroMQExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("zeromq-%d").setDaemon(true).build());

    private FZeroMQExecutor() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

}
