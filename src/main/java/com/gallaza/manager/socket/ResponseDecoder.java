/*
 * Splits the inbound byte stream into frames and decodes each frame into a Response. A frame is a
 * 4-byte header id, a 4-byte body length and the body. The body starts with a 28-byte header of
 * sn, objectType, module, cmd, time (as a double) and status, followed by the serialized value.
 * When a body has not fully arrived, a Context stored on the session remembers its length, so the
 * next doDecode call reads the body without looking for a header.
 */
package com.gallaza.manager.socket;

import com.gallaza.manager.util.ObjectConverter;

import java.nio.charset.Charset;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResponseDecoder extends CumulativeProtocolDecoder {

    private static final Logger log = LoggerFactory.getLogger(ResponseDecoder.class);

    public static final Charset charset = Charset.forName("UTF-8");

    private final AttributeKey DECODER_CONTEXT = new AttributeKey(ResponseDecoder.class, "context");

    private static final int MAX_BODY_LEN = 256 * 1024;//最大包大小：256KB

    public static final int PACKAGE_HEADER_LEN = 8;
    public static final int PACKAGE_HEADER_ID = -1860168940;

    /**
     * Five ints and one double: 4+4+4+4+8+4 = 28 bytes.
     */
    private static final int HEADER_LEN = 28;

    enum DecoderState {
        WAITING_FOR_DATA,
        READY
    }

    private static class Context {
        private static final long serialVersionUID = 2719161317110305981L;
        public int bytesNeeded = 0;
        public DecoderState state = DecoderState.WAITING_FOR_DATA;

        public Context(int bytesNeeded, DecoderState state) {
            this.bytesNeeded = bytesNeeded;
            this.state = state;
        }
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Under the cumulative decoder contract, returning false waits for more data and keeps the
        // unread bytes, while returning true tries again on whatever remains.
        Context ctx = (Context) session.getAttribute(DECODER_CONTEXT);

        // A pending context means an earlier call already consumed the 8-byte header, so only the
        // body is read here.
        if ((ctx != null) && (ctx.state == DecoderState.WAITING_FOR_DATA)) {
            if (in.remaining() < ctx.bytesNeeded) {
                return false;
            }
            byte[] buffer = new byte[ctx.bytesNeeded];
            in.get(buffer);
            Response res = this.decodeBuffer(buffer, session);
            if (res != null)
                out.write(res);
            ctx.state = DecoderState.READY;
            session.removeAttribute(DECODER_CONTEXT);
            return true;
        }

        while (in.remaining() >= PACKAGE_HEADER_LEN) {
            in.mark();
            int headerID = in.getInt();
            if (headerID == PACKAGE_HEADER_ID) {
                int len = in.getInt();
                // Accepts lengths from 1 to MAX_BODY_LEN minus one. The bad header is consumed and
                // decoding continues after it.
                if (len <= 0 || len >= MAX_BODY_LEN) {
                    log.error("Body length: {} invalid.", len);
                    return true;
                }

                if (in.remaining() < len) {
                    ctx = new Context(len, DecoderState.WAITING_FOR_DATA);
                    session.setAttribute(DECODER_CONTEXT, ctx);
                    return false;
                }

                byte[] buffer = new byte[len];
                in.get(buffer);
                Response res = this.decodeBuffer(buffer, session);
                if (res != null)
                    out.write(res);

                return true;
            }
            // not a package header: skip one byte and search again
            in.reset();
            in.get();
        }

        return false;
    }

    protected Response decodeBuffer(byte[] buffer, IoSession session) {
        // Bodies shorter than the fixed body header are rejected with null, so nothing is emitted
        // for them.
        int bufferSize = buffer.length;
        if (bufferSize < HEADER_LEN) {
            log.error("Resolving protocol error, bufferSize less than HEADER_LEN [bufferSize: {}, HEADER_LEN: {}]", bufferSize, HEADER_LEN);
            return null;
        }

        IoBuffer input = IoBuffer.wrap(buffer);

        try {
            int sn = input.getInt();
            int objectType = input.getInt();
            int module = input.getInt();
            int cmd = input.getInt();
            double time = input.getDouble();
            int status = input.getInt();
            if (log.isDebugEnabled()) {
                log.debug("SN:{} MOD:{} CMD:{} - {}", sn, module, cmd, new Date((long) time));
            }

            Response res = new Response(sn, module, cmd, objectType, status);
            // A value that fails to convert is logged, but the response is still returned with a
            // null value.
            if (bufferSize > HEADER_LEN) {
                byte[] b = new byte[bufferSize - HEADER_LEN];
                input.get(b);
                Object obj = transferObject(module, cmd, objectType, b);
                if (obj == null) {
                    log.error("Resolving protocol error: [sn: {}, module: {}, cmd: {}]", sn, module, cmd);
                }
                res.setValue(obj);
            }
            return res;
        } catch (Exception ex) {
            log.error("decodeBuffer error: " + ex);
        } finally {
            input.clear();
            input = null;
        }
        return null;
    }

    /**
     * Mirrors the encoder: objectType 0 uses byteArray2ASObject and any other value uses
     * byteArray2Object.
     */
    protected Object transferObject(int module, int cmd, int objectType, byte[] b) {
        if (objectType == 0) {
            return ObjectConverter.byteArray2ASObject(b);
        } else {
            return ObjectConverter.byteArray2Object(b);
        }
    }

}
