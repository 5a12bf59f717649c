/*
 * Runs SocketClient against StubServer instances on loopback ports and closes their listening
 * sockets after each test. The tests cover pairing each response with its request for Java and
 * AMF3 bodies, callbacks chosen by module and cmd, connect returning null, send throwing after a
 * timeout, reconnecting after close, and SocketHandler.sessionClosed on a MINA DummySession.
 */
package com.gallaza.manager.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.DummySession;
import org.junit.After;
import org.junit.Test;

public class SocketClientTest {

    private final List<StubServer> servers = new ArrayList<StubServer>();

    @After
    public void stopServers() throws IOException {
        for (StubServer server : servers) {
            server.close();
        }
    }

    /**
     * Port 0 lets the system pick a free port. The socket is bound in the constructor, so getPort
     * is valid before the accept thread runs.
     */
    private int startStub(boolean amf) throws IOException {
        StubServer server = new StubServer(0, amf);
        servers.add(server);
        new Thread(server).start();
        return server.getPort();
    }

    @Test
    public void sendGetsEachRequestItsOwnResponse() throws Exception {
        Map<String, String> map = Collections.singletonMap("name", "gallaza");
        // Each pass starts a new stub, first echoing bodies as sent and then re-encoding them as
        // AMF3.
        for (boolean amf : new boolean[] {false, true}) {
            SocketClient client = SocketClient.connect("localhost", startStub(amf), 3000);
            Request first = new Request(-1, 1, 2, 1, map);
            Request second = new Request(-1, 1, 2, 1, "second");
            Response firstRes = client.send(first, 3000);
            Response secondRes = client.send(second, 3000);

            // Both requests go in with sn -1. Each response is compared with the sn its request
            // holds after send, and the stub echoes the sn it received.
            assertEquals(first.getSn(), firstRes.getSn());
            assertEquals(Response.RESPONSE_CODE_SUCCESS, firstRes.getStatus());
            assertEquals(map, firstRes.getValue());
            // The AMF stub always answers with objectType 0, while the plain stub echoes the
            // request's 1.
            assertEquals(amf ? 0 : 1, firstRes.getObjectType());
            assertEquals(second.getSn(), secondRes.getSn());
            assertEquals("second", secondRes.getValue());
        }
    }

    @Test
    public void callbackReceivesMessagesOfItsModuleAndCmd() throws Exception {
        SocketClient client = SocketClient.connect("localhost", startStub(false), 3000);
        BlockingQueue<Response> received = new LinkedBlockingQueue<Response>();
        // The queue lets the test wait for a callback that may arrive on another thread.
        client.addCallback("test", 5, 6, (session, resp) -> received.add(resp));

        client.send(new Request(-1, 5, 7, 1, "other cmd"), 3000);
        client.send(new Request(-1, 5, 6, 1, "pushed"), 3000);
        // The stub echoes module and cmd, so only the cmd 6 reply should reach the callback. poll
        // gives null after 3 seconds, which fails the test at getCmd.
        Response resp = received.poll(3, TimeUnit.SECONDS);
        assertEquals(6, resp.getCmd());
        assertEquals("pushed", resp.getValue());
    }

    @Test
    public void connectReturnsNullWhereNothingListens() throws Exception {
        int port;
        // Binding to port 0 and closing again leaves a port that was just free, so connecting to
        // it is expected to fail.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        assertNull(SocketClient.connect("localhost", port, 3000));
    }

    @Test(expected = IOException.class)
    public void sendThrowsAfterTimeoutWhenPeerNeverAnswers() throws Exception {
        // The socket is bound but never accepted or read, so no reply ever comes and send must
        // throw IOException after 300.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient.connect("localhost", silent.getLocalPort(), 3000).send(new Request(-1, 1, 2, 1, "lost"), 300);
        }
    }

    @Test
    public void connectAfterCloseOpensFreshConnection() throws Exception {
        int port = startStub(false);
        // Opens a connection and closes it by host and port; the next connect must give an open
        // client that can still send.
        SocketClient.connect("localhost", port, 3000);
        SocketClient.close("localhost", port);

        SocketClient client = SocketClient.connect("localhost", port, 3000);
        assertTrue(client.isOpen());
        assertEquals("again", client.send(new Request(-1, 1, 2, 1, "again"), 3000).getValue());
    }

    @Test
    public void sessionClosedLeavesTheIoThreadUninterrupted() throws Exception {
        SocketHandler.getInstance().sessionClosed(new DummySession());
        // Thread.interrupted() also clears the flag, so a failure here does not leave the test
        // thread interrupted for later tests.
        assertFalse(Thread.interrupted());
    }
}
