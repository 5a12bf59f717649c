/*
 * Keeps one connection per host and port in a static pool and sends requests synchronously over
 * it. connect reuses a pooled client, replaces it once its connector is being disposed, and opens
 * it under the client's own lock. send stamps a sequence number, writes the request, then polls
 * the shared SocketHandler for a response with the same sn. All clients draw sn values from one
 * counter and share the singleton handler. A shutdown hook closes every open pooled client.
 */
package com.gallaza.manager.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SocketClient {

    private static AtomicInteger sequence = new AtomicInteger();

    private String host = "localhost";
    private int port = 10101;
    private IoSession session;
    private SocketHandler handler = SocketHandler.getInstance();
    private NioSocketConnector connector;

    /**
     * Keyed by "host:port" and guarded by its own monitor in connect and close.
     */
    private static Map<String, SocketClient> pool = new HashMap<String, SocketClient>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                for (SocketClient c : pool.values()) {
                    if (c != null && c.isOpen()) {
                        c.close();
                    }
                }
            }
        });
    }

    public static SocketClient connect(String host, int port, long timeout) {
        String key = host + ":" + port;
        SocketClient c;
        synchronized (pool) {
            c = pool.get(key);
            // A closed client has disposed its connector, so a fresh client with a new connector
            // takes its place.
            if (c == null || c.connector.isDisposing()) {
                c = new SocketClient(host, port);
                pool.put(key, c);
            }
        }
        if (c.isOpen()) {
            return c;
        } else {
            // Rechecked under the client's lock so that concurrent callers open it only once.
            // Returns null if the connection could not be made in time.
            synchronized (c) {
                if (!c.isOpen()) {
                    c.open(timeout);
                }
            }

            if (c.isOpen()) {
                return c;
            }
        }
        return null;
    }

    public static void close(String host, int port) {
        String key = host + ":" + port;
        SocketClient c;
        synchronized (pool) {
            c = pool.get(key);
        }

        if (c != null && c.isOpen()) {
            synchronized (c) {
                if (c.isOpen()) {
                    c.close();
                }
            }
        }
    }

    private SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.connector = new NioSocketConnector();
        this.connector.getSessionConfig().setReadBufferSize(10240);
        this.connector.getSessionConfig().setSendBufferSize(10240);

        this.connector.getFilterChain().addLast("mdc", new MdcInjectionFilter());

        this.connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ClientCodecFactory()));
        this.connector.setHandler(handler);
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return port;
    }

    public boolean isOpen() {
        if (session != null && session.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Waits at most timeout ms for the connect. Returns false on timeout or on any exception,
     * whose message is printed.
     */
    public boolean open(long timeout) {
        if (session != null && session.isConnected()) {
            throw new IllegalStateException("Already connected. Disconnect first.");
        }

        try {
            SocketAddress address = new InetSocketAddress(this.host, this.port);
            ConnectFuture future = connector.connect(address);
            future.awaitUninterruptibly(timeout);

            if (!future.isConnected()) {
                return false;
            }
            session = future.getSession();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
        return true;

    }

    public void close() {
        if (session != null && session.isConnected()) {
            // close(false) lets queued writes flush first. The loop polls every 100 ms until the
            // session is closed, then disposes the connector, which makes connect build a new
            // client.
            CloseFuture close = session.close(false);
            while (!close.isClosed()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            connector.dispose();
        }
    }

    /**
     * Resets to 0 once the counter nears Integer.MAX_VALUE, so the numbers handed out stay
     * positive; SocketHandler only records responses with sn > 0.
     */
    private synchronized int getNextSn() {
        if (sequence.get() >= Integer.MAX_VALUE - 255) {
            sequence.set(0);
        }
        return sequence.incrementAndGet();
    }

    public Response send(Request req, long timeoutMillis) throws IOException {
        Response res = null;
        if (req != null) {
            // Forcing objectType 1 makes the encoder serialize the value with object2ByteArray.
            req.setObjectType(1);
            if (req.getSn() < 0) {
                req.setSn(getNextSn());
            }

            int sn = req.getSn();
            if (!session.isConnected()) {
                throw new IOException("链接已关闭, [" + session.getRemoteAddress() + "]");
            }

            WriteFuture future = session.write(req);
            // The write and the response poll each wait up to timeoutMillis, so one call can take
            // about twice that long.
            future.awaitUninterruptibly(timeoutMillis);
            if (future.getException() != null) {
                throw new IOException(future.getException());
            }

            // poll the handler for the response, about once per millisecond
            for (long i = 0; i <= timeoutMillis; i += 1) {
                if (handler.hasKey(sn)) {
                    res = handler.getResult(sn);
                    break;
                }
                if (i == timeoutMillis) {
                    throw new IOException("获取返回信息超时, [" + timeoutMillis + "]");
                }
                try {
                    synchronized (handler) {
                        handler.wait(1);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        return res;
    }


    /**
     * The session attribute maps dest to op_key, and the handler registers the callback under
     * op_key + dest; on receipt it rebuilds that key from the response's module. Example: op_key
     * "shop" and dest 5 give attribute callback_key5 and map key "shop5". Needs an opened session.
     */
    public void addCallback(String op_key, int dest, int cmd, MessageCallback callback) {
        session.setAttribute("callback_key" + dest, op_key);
        SocketHandler.getInstance().addCallback(op_key, dest, cmd, callback);
    }
}
