/*
 * ZeroMQ transport for FClient over a PAIR socket. sendMessage only enqueues, so FClient.send
 * holds its lock just briefly. A background loop handed to FZeroMQExecutor polls the queue and
 * writes each message as "event;json", the same framing the Netty handler parses. Connection
 * listeners are told of the connect as soon as the connect call returns.
 */
package com.os.falcon.network.client.socket.zeromq;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;
import com.os.falcon.net.sdk.api.util.LogUtil;
import com.os.falcon.network.api.message.FMessage;
import com.os.falcon.network.client.api.FClient;
import com.os.falcon.network.client.api.FClientConnectionListener;

import java.util.Queue;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class FClientZeroMQ extends FClient
{

    private int port;

    private String host;

    ZMQ.Socket socket;

    /**
     * Separate from FClient's kept-message queue; it holds unsent messages and evicts the oldest
     * once ten million are waiting.
     */
    Queue<FMessage> queueMessages = Queues.synchronizedQueue(EvictingQueue.create(10000000));

    public FClientZeroMQ(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public void doStart() throws Exception
    {
        // One I/O thread for the context.
        ZContext context = new ZContext(1);

        socket = context.createSocket(ZMQ.PAIR);
        // The value is the socket send buffer size in bytes.
        socket.setSendBufferSize(1024000000);
        socket.connect("tcp://" + this.host + ":" + port);

        // ZeroMQ connects in the background, so listeners are notified before any peer may be
        // reachable.
        for (FClientConnectionListener listener : getListeners())
        {
            listener.onConnect(this);
        }
        
        // drain the outgoing queue on a background worker
        new Thread(() -> {
          FZeroMQExecutor.execute(new Runnable() {

                @Override
                public void run()
                {
                    while (true)
                    {
                        if (!queueMessages.isEmpty())
                        {
                            FMessage message = queueMessages.poll();

                            if (socket != null)
                            {
                                try
                                {
                                    // The event name and a semicolon come before the JSON so the
                                    // receiver can pick the message class before parsing.
                                    socket.send(message.getEvent() + ";" + new ObjectMapper().writeValueAsString(message));
                                }
                                catch (JsonProcessingException ex)
                                {
                                    LogUtil.error(ex);
                                }
                            }
                        }
                    }
                }
            });
        }).start();
    }

    @Override
    public void sendMessage(FMessage message)
    {
        // Only enqueues; the background loop does the actual write in queue order.
        queueMessages.add(message);
    }

}
