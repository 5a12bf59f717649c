/*
 * Drives the encoder and decoder from ClientCodecFactory directly through a MINA
 * ProtocolCodecSession, with no socket. Encoded buffers come out of the session's encoder output
 * queue, and decoded Response objects come out of its decoder output queue. The encode test parses
 * a request field by field. The decode tests build response packets with packet() and feed them
 * whole, split, prefixed with junk or malformed. Requests carry sn, time, objectType, auth code,
 * module and cmd; responses carry sn, objectType, module, cmd, time and status.
 */
package com.gallaza.manager.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallaza.manager.util.HashAlgorithms;
import com.gallaza.manager.util.ObjectConverter;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.junit.Before;
import org.junit.Test;

public class CodecTest {

    private final ClientCodecFactory factory = new ClientCodecFactory();
    /**
     * JUnit creates a new test instance per test method, so each test starts with a fresh session
     * and no leftover decoder input.
     */
    private final ProtocolCodecSession session = new ProtocolCodecSession();

    @Before
    public void fragmentLikeSocket() {
        // a TCP session: reads may split a packet, so the decoder keeps what it cannot decode yet
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, SocketSessionConfig.class, Object.class));
    }

    @Test
    public void encodesRequestWithAuthCodeOverModuleCmdAndBody() throws Exception {
        Map<String, Object> value = Collections.singletonMap("name", "gallaza");
        // Encodes the same map once as AMF3 (0) and once with Java serialization (1).
        for (int objectType = 0; objectType <= 1; objectType++) {
            long before = System.currentTimeMillis();
            factory.getEncoder(session).encode(session, new Request(7, 3, 4, objectType, value), session.getEncoderOutput());
            IoBuffer buf = (IoBuffer) session.getEncoderOutputQueue().poll();

            assertEquals(ResponseDecoder.PACKAGE_HEADER_ID, buf.getInt());
            // remaining() is evaluated before getInt() consumes the length field, so subtracting 4
            // gives the byte count after that field.
            assertEquals(buf.remaining() - 4, buf.getInt());
            assertEquals(7, buf.getInt());
            // The encoder stamps the send time in milliseconds as a double, so it can be no
            // earlier than before.
            assertTrue(buf.getDouble() >= before);
            assertEquals(objectType, buf.getInt());
            int authCode = buf.getInt();
            byte[] signed = new byte[buf.remaining()];
            buf.get(signed);
            // The auth code is the FNV-1a hash of every byte after it: module, cmd and body.
            assertEquals(HashAlgorithms.fnvHash(signed), authCode);

            IoBuffer rest = IoBuffer.wrap(signed);
            assertEquals(3, rest.getInt());
            assertEquals(4, rest.getInt());
            byte[] body = new byte[rest.remaining()];
            rest.get(body);
            Object back = objectType == 0 ? ObjectConverter.byteArray2ASObject(body) : ObjectConverter.byteArray2Object(body);
            assertEquals(value, back);
        }
    }

    @Test
    public void decodesWholePacketOfEitherObjectType() throws Exception {
        // Sends an Integer 42, Java-serialized; packet() always writes module 2, cmd 9 and status
        // RESPONSE_CODE_NO_RESULTS.
        decode(packet(5, 1, ObjectConverter.object2ByteArray(42)));
        Response res = (Response) session.getDecoderOutputQueue().poll();
        assertEquals(5, res.getSn());
        assertEquals(2, res.getModule());
        assertEquals(9, res.getCmd());
        assertEquals(Response.RESPONSE_CODE_NO_RESULTS, res.getStatus());
        assertEquals(42, res.getValue());

        decode(packet(6, 0, ObjectConverter.asObject2ByteArray("flash")));
        res = (Response) session.getDecoderOutputQueue().poll();
        assertEquals(6, res.getSn());
        assertEquals("flash", res.getValue());
    }

    @Test
    public void decodesPacketSplitAcrossReadsOnceComplete() throws Exception {
        byte[] packet = packet(8, 1, ObjectConverter.object2ByteArray("split"));
        // The first 20 bytes hold header, length, sn, objectType and module, short of the 36-byte
        // fixed part, so nothing may come out yet.
        decode(Arrays.copyOfRange(packet, 0, 20));
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        decode(Arrays.copyOfRange(packet, 20, packet.length));
        assertEquals("split", ((Response) session.getDecoderOutputQueue().poll()).getValue());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
    }

    @Test
    public void skipsBytesBeforeHeader() throws Exception {
        // A 36-byte packet with no body, shifted right by three zero bytes that the decoder has to
        // skip to find the header.
        byte[] packet = packet(9, 1, null);
        byte[] noisy = new byte[packet.length + 3];
        System.arraycopy(packet, 0, noisy, 3, packet.length);
        decode(noisy);
        Response res = (Response) session.getDecoderOutputQueue().poll();
        assertEquals(9, res.getSn());
    }

    @Test
    public void givesNoResponseForBadLengthOrShortBody() throws Exception {
        // The first buffer claims a 262144-byte packet but carries only 8 bytes. The second claims
        // 20 bytes, fewer than the 28 that a response's fixed fields need after the length.
        // Neither buffer may yield a Response.
        decode(IoBuffer.allocate(16).putInt(ResponseDecoder.PACKAGE_HEADER_ID).putInt(256 * 1024).putLong(0).array());
        decode(IoBuffer.allocate(28).putInt(ResponseDecoder.PACKAGE_HEADER_ID).putInt(20).put(new byte[20]).array());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
    }

    private byte[] packet(int sn, int objectType, byte[] body) {
        int bodyLen = body == null ? 0 : body.length;
        // 36 is 4 bytes of header plus 4 of length plus 28 fixed bytes, and the length field
        // counts only from sn onward.
        IoBuffer buf = IoBuffer.allocate(36 + bodyLen);
        buf.putInt(ResponseDecoder.PACKAGE_HEADER_ID).putInt(28 + bodyLen);
        // Response field order: sn, objectType, module, cmd, time, status; this differs from the
        // order in a request.
        buf.putInt(sn).putInt(objectType).putInt(2).putInt(9).putDouble(System.currentTimeMillis());
        buf.putInt(Response.RESPONSE_CODE_NO_RESULTS);
        if (body != null)
            buf.put(body);
        return buf.array();
    }

    private void decode(byte[] bytes) throws Exception {
        // Every call reuses the same decoder and session, so the split and noise tests depend on
        // input carried over between calls.
        factory.getDecoder(session).decode(session, IoBuffer.wrap(bytes), session.getDecoderOutput());
    }
}
