/*
 * Receives a decoded response, routed by its module and cmd, together with its session.
 */
package com.gallaza.manager.socket;

import org.apache.mina.core.session.IoSession;

public interface MessageCallback {

    void messageReceived(IoSession session, Response resp);

}
