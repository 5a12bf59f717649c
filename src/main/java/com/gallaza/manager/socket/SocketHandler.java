/*
 * Single handler shared by every SocketClient connector. Each decoded Response with a positive sn
 * is stored under its sn so that SocketClient.send can poll for it. Each response is then passed
 * to the callback registered for its module and cmd, under the key named by the session's
 * callback_key attribute.
 */
package com.gallaza.manager.socket;

import com.gallaza.manager.util.LRUMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SocketHandler extends IoHandlerAdapter {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by sn only, so a response is found no matter which connection delivered it.
     */
    private Map<Integer, Response> results = Collections.synchronizedMap(new LRUMap<Integer, Response>(100000));

    /**
     * The outer key is the op_key string followed by dest; the inner key is cmd.
     */
    private Map<String, Map<Integer, MessageCallback>> callbacks = Collections.synchronizedMap(new HashMap<String, Map<Integer, MessageCallback>>());

    private static SocketHandler socketHandler = null;

    private SocketHandler() {
    }

    public static SocketHandler getInstance() {
        if (socketHandler == null)
            socketHandler = new SocketHandler();
        return socketHandler;
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {

    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Logs only when something has set the session's name attribute.
        Object name = session.getAttribute("name");
        if (name != null) {
            log.info(name + "已断开连接");
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        Response resp = (Response) message;
        int cmd = resp.getCmd();
        int dest = resp.getModule();
        int sn = resp.getSn();

        // Responses with sn 0 or below are not stored, so send cannot receive them, but callbacks
        // still run for them.
        if (sn > 0) {
            results.put(sn, resp);
        }

        Object key = session.getAttribute("callback_key" + dest);
        if (key != null) {
            Map<Integer, MessageCallback> map = callbacks.get((String) key + dest);
            if (map != null) {
                MessageCallback callback = map.get(cmd);
                if (callback != null) {
                    callback.messageReceived(session, resp);
                }
            }
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        log.info(cause.getMessage());
    }

    /**
     * A later registration for the same key, dest and cmd replaces the earlier callback.
     */
    public synchronized void addCallback(String key, int dest, int cmd, MessageCallback callback) {
        Map<Integer, MessageCallback> map = callbacks.get(key + dest);
        if (map == null) {
            map = Collections.synchronizedMap(new HashMap<Integer, MessageCallback>());
            callbacks.put(key + dest, map);
        }
        map.put(cmd, callback);
    }

    public Response getResult(int sn) {
        return results.get(sn);
    }

    public boolean hasKey(int sn) {
        return results.containsKey(sn);
    }
}
