package com.pellanex.sdk.core.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;

import okio.ByteString;

/** The TTS websocket's binary frames against bytes worked out by hand. */
public class TtsFramesTest {
    /** {"a":"é"}: 10 bytes in UTF-8, the é taking two */
    private static final String JSON = "{\"a\":\"\u00e9\"}";
    private static final String JSON_HEX = "7b2261223a22c3a9227d";

    @Test
    public void jsonRequestsAndResponseMessages() {
        // Queued requests: version 1 / 3 header words, full client request, JSON, size, ext 0.
        ByteString full = VolcSpeechV1Protocol.INSTANCE.encodeJsonFullClientRequest(JSON);
        assertEquals("13101000" + "0000000a" + "00000000" + JSON_HEX, full.hex());
        // Later requests: 2 header words, size, no ext.
        assertEquals("12101000" + "0000000a" + JSON_HEX, VolcTtsWsFrame.INSTANCE.encodeJsonRequest(JSON).hex());

        VolcSpeechV1Protocol.ParsedFrame frame = VolcSpeechV1Protocol.INSTANCE.parseFrame(full.toByteArray());
        assertEquals(1, frame.getVersion());
        assertEquals(3, frame.getHeaderSizeWords());
        assertEquals(VolcSpeechV1Protocol.MSG_TYPE_FULL_CLIENT_REQUEST, frame.getMsgType());
        assertEquals(VolcSpeechV1Protocol.SERIALIZATION_JSON, frame.getSerialization());
        assertEquals(10, frame.getBodySize());
        assertEquals(JSON, new String(frame.getBody(), StandardCharsets.UTF_8));
        assertNull(VolcSpeechV1Protocol.INSTANCE.parseFrame(new byte[11]));

        // Response message: version, type, event, status, seq BE, length BE, payload.
        WsMessage message = new WsMessage((byte) 1, MsgType.SERVICE_RESP, EventType.TTS_RESULT, (byte) 0, 258, new byte[]{1, 2, 3});
        ByteString bytes = message.encode();
        assertEquals("01020400" + "00000102" + "00000003" + "010203", bytes.hex());
        WsMessage back = WsMessage.Companion.decode(bytes);
        assertEquals(EventType.TTS_RESULT, back.getEventType());
        assertEquals(258, back.getSeq());
        assertArrayEquals(new byte[]{1, 2, 3}, back.getPayload());
        assertThrows(BufferUnderflowException.class, () -> WsMessage.Companion.decode(ByteString.decodeHex("010204000000010200000004010203")));
    }
}
