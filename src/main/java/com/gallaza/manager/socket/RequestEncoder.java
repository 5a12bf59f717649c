/*
 * Turns outgoing objects into bytes for the MINA codec filter. encodeRequest builds the body of a
 * Request. transform then prefixes that body with the header id and body length that
 * ResponseDecoder also uses for framing. The body holds sn, the send time as a double, objectType
 * and an FNV hash, followed by module, cmd and the serialized value; the hash covers only those
 * last three.
 */
package com.gallaza.manager.socket;

import com.gallaza.manager.util.HashAlgorithms;
import com.gallaza.manager.util.ObjectConverter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestEncoder extends ProtocolEncoderAdapter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        if (message == null) {
            return;
        } else if (message instanceof IoBuffer) {
            out.write(message);
        } else if (message instanceof byte[]) {
            byte[] bytes = (byte[]) message;
            IoBuffer buffer = IoBuffer.allocate(bytes.length);
            buffer.setAutoExpand(true);
            buffer.put(bytes);
            buffer.flip();
            out.write(buffer);
        } else {
            IoBuffer buf = transform(message);
            if (buf != null)
                out.write(buf);
        }
    }

    /**
     * Frame layout is a 4-byte header id, a 4-byte body length, then the body. Example: a Request
     * with no value gives a 28-byte body and a 36-byte frame. Returns null when encodeRequest
     * does.
     */
    public IoBuffer transform(Object message) {
        byte[] bytes = encodeRequest(message);
        if (bytes != null) {
            int msgLen = bytes.length;
            IoBuffer buf = IoBuffer.allocate(msgLen + ResponseDecoder.PACKAGE_HEADER_LEN);
            buf.setAutoExpand(true);
            buf.putInt(ResponseDecoder.PACKAGE_HEADER_ID);
            buf.putInt(msgLen);
            buf.put(bytes);
            buf.flip();
            return buf;
        } else
            return null;
    }

    /**
     * Sets the request's time as a side effect. Returns null for anything that is not a Request,
     * or when building fails; in that case the error is logged.
     */
    protected byte[] encodeRequest(Object message) {
        if (message instanceof Request) {
            Request req = (Request) message;
            req.setTime(System.currentTimeMillis());
            IoBuffer buf = IoBuffer.allocate(1024);
            buf.setAutoExpand(true);
            try {
                buf.putInt(req.getModule());
                buf.putInt(req.getCmd());
                if (req.getValue() != null) {
                    byte[] bytes = transferByteArray(req.getModule(), req.getCmd(), req.getObjectType(), req.getValue());
                    buf.put(bytes);
                }

                // Copy out module, cmd and value so they can be hashed and then appended after the
                // outer fields. Clearing the buffer lets it be reused for the final layout.
                byte[] bytes = new byte[buf.position()];
                buf.rewind();
                buf.get(bytes);
                buf.clear();

                // the auth code is a hash over module, cmd and body
                int authCode = HashAlgorithms.fnvHash(bytes);
                buf.putInt(req.getSn());
                buf.putDouble(req.getTime());
                buf.putInt(req.getObjectType());
                buf.putInt(authCode);
                buf.put(bytes);

                bytes = new byte[buf.position()];
                buf.rewind();
                buf.get(bytes);

                return bytes;
            } catch (Exception ex) {
                log.error("ERROR", ex);
            } finally {
                buf.clear();
                buf = null;
            }
        }
        return null;
    }

    protected byte[] transferByteArray(int module, int cmd, int objectType, Object obj) {
        // Only objectType chooses the serializer: 0 uses asObject2ByteArray and any other value
        // uses object2ByteArray. SocketClient.send always sets 1.
        if (objectType == 0) {
            return ObjectConverter.asObject2ByteArray(obj);
        } else {
            return ObjectConverter.object2ByteArray(obj);
        }
    }
}
