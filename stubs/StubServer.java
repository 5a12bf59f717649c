/*
 * Stand-in for the gallaza application server, which is not available here; not the real server.
 * It answers each request packet, as RequestEncoder writes it, with one response packet, as ResponseDecoder reads it,
 * with the request's sn, module and cmd: the value echoed back when the auth code checks out, an auth error when not.
 * Started with "amf", it answers the value re-encoded as AMF3 (objectType 0).
 */
package com.gallaza.manager.socket;

import com.gallaza.manager.util.HashAlgorithms;
import com.gallaza.manager.util.ObjectConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class StubServer implements Runnable {

    private final ServerSocket server;
    private final boolean amf;

    public StubServer(int port, boolean amf) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.amf = amf;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (in.readInt() == ResponseDecoder.PACKAGE_HEADER_ID) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                ByteBuffer req = ByteBuffer.wrap(packet);
                int sn = req.getInt();
                double time = req.getDouble();
                int objectType = req.getInt();
                int authCode = req.getInt();
                int module = req.getInt();
                int cmd = req.getInt();
                byte[] body = Arrays.copyOfRange(packet, 28, packet.length);

                int status = Response.RESPONSE_CODE_SUCCESS;
                if (authCode != HashAlgorithms.fnvHash(Arrays.copyOfRange(packet, 20, packet.length))) {
                    status = Response.RESPONSE_CODE_AUTH_CODE_ERROR;
                    body = new byte[0];
                } else if (amf && body.length > 0) {
                    Object value = objectType == 0 ? ObjectConverter.byteArray2ASObject(body) : ObjectConverter.byteArray2Object(body);
                    body = ObjectConverter.asObject2ByteArray(value);
                    objectType = 0;
                }

                out.writeInt(ResponseDecoder.PACKAGE_HEADER_ID);
                out.writeInt(28 + body.length);
                out.writeInt(sn);
                out.writeInt(objectType);
                out.writeInt(module);
                out.writeInt(cmd);
                out.writeDouble(time);
                out.writeInt(status);
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10101;
        boolean amf = args.length > 1 && "amf".equals(args[1]);
        StubServer server = new StubServer(port, amf);
        System.out.println("StubServer listening on " + server.server.getLocalSocketAddress() + (amf ? ", answering AMF3" : ""));
        server.run();
    }
}
