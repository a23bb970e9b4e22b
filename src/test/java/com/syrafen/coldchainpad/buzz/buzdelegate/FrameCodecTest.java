/*
 * Checks the frame format that CommonData writes and PassiveParser reads, and the commands
 * PassiveSender builds. Frames are written to bytes, put into one shared 4096-byte buffer a chunk
 * at a time, and parsed after each chunk, so partial frames, leading noise, several frames in one
 * chunk and a payload that no longer matches its frame are all exercised. The sender test decodes
 * each built command back through the same parser to check its cmd, msgId and params.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    private final Gson gson = new Gson();
    private final PassiveParser parser = new PassiveParser();
    /**
     * Shared across read() calls within a test so bytes of a partial frame carry into the next
     * chunk; JUnit makes a fresh instance, hence a fresh buffer, for each test.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(4096);

    private byte[] bytes(String cmd, int msgId, Object params) {
        return new CommonData<>(cmd, msgId, params).combineToBytes(gson);
    }

    private List<SerialData> read(byte[]... chunks) {
        // Stays null, not an empty list, when no chunk yields a frame; the partial-input test
        // relies on that.
        List<SerialData> frames = null;
        for (byte[] chunk : chunks) {
            buffer.put(chunk);
            // Parsed after every chunk, as bytes would arrive from a port.
            List<SerialData> got = parser.parse(buffer);
            if (got != null) {
                frames = frames == null ? new ArrayList<>() : frames;
                frames.addAll(got);
            }
        }
        return frames;
    }

    private static byte[] concat(byte[]... parts) {
        // Sized to the exact total, so array() returns just the joined bytes.
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    @Test
    public void framesCarryExactBytesAndMultiByteNamesRoundTrip() {
        // The expected text shows the layout: a start marker, a four-character field, the JSON
        // message, another four-character field and an end marker, separated by semicolons.
        assertEquals("<STX;0042;{\"cmd\":\"cfset\",\"msgId\":0,\"params\":[\"T1\",\"T2\"]};0EB2;ETX>",
                new String(bytes("cfset", 0, Arrays.asList("T1", "T2")), StandardCharsets.UTF_8));

        // Chinese check-point names are multi-byte in UTF-8; decoding must return the same strings
        // and the given msgId 3.
        List<SerialData> frames = read(bytes("cfset", 3, Arrays.asList("温度1", "T2")));
        assertEquals(1, frames.size());
        CommonData<?> decoded = (CommonData<?>) frames.get(0);
        assertEquals("cfset", decoded.getCmd());
        assertEquals(3, decoded.getMsgId());
        assertEquals(Arrays.asList("温度1", "T2"), decoded.getParams());
    }

    @Test
    public void parserReassemblesSkipsNoiseAndReadsSeveralFrames() {
        byte[] info = bytes("info", 1, Map.of("Gsm_Imei", "8612"));
        byte[] first = Arrays.copyOfRange(info, 0, 12);
        byte[] rest = Arrays.copyOfRange(info, 12, info.length);
        // Noise that includes a broken start marker, then the first 12 bytes of a frame, give no
        // frame yet, so read returns null.
        assertNull(read("xx<ST;".getBytes(), first));
        // The remaining bytes complete the frame held in the buffer.
        List<SerialData> frames = read(rest);
        assertEquals(1, frames.size());
        assertEquals("8612", ((Map<?, ?>) ((CommonData<?>) frames.get(0)).getParams()).get("Gsm_Imei"));

        // Three frames joined in one chunk come out in order, with params that are null, a string
        // and a list.
        frames = read(concat(bytes("ack", 0, null), bytes("info", 1, "NC"), bytes("cfset", 2, List.of("T1"))));
        assertEquals(3, frames.size());
        assertEquals("ack", ((CommonData<?>) frames.get(0)).getCmd());
        assertEquals("NC", ((CommonData<?>) frames.get(1)).getParams());
        assertEquals(List.of("T1"), ((CommonData<?>) frames.get(2)).getParams());
    }

    @Test
    public void frameWhosePayloadNoLongerMatchesItsChecksumIsDropped() {
        byte[] corrupted = bytes("info", 1, Map.of("Gsm_Imei", "8612"));
        // length - 14 counts back past ';ETX>', the four-character field, ';' and '"}}' to the
        // last digit of 8612, making it 8613: still valid JSON, but no longer matching its frame.
        corrupted[corrupted.length - 14] = (byte) '3';
        List<SerialData> frames = read(concat(corrupted, bytes("ack", 2, null)));
        // The broken frame is dropped and parsing resumes at the next one, so only ack remains.
        assertEquals(1, frames.size());
        assertEquals("ack", ((CommonData<?>) frames.get(0)).getCmd());
    }

    @Test
    public void payloadThatIsNoMessageStaysPlainSerialData() {
        // A well-formed frame whose payload is a JSON array rather than a message object comes
        // back as a plain SerialData holding the payload bytes.
        byte[] noMessage = "<STX;0017;[1];0227;ETX>".getBytes();
        SerialData frame = read(noMessage).get(0);
        assertFalse(frame instanceof CommonData);
        assertArrayEquals("[1]".getBytes(), frame.getRawData());
    }

    @Test
    public void reportFramesGiveTheirFirstValue() {
        // A report frame exposes its first param value as an Integer, "25" becoming 25; a monitor
        // frame with the same params gives null.
        CommonData<?> report = (CommonData<?>) read(bytes("report", 1, Map.of("T1", "25"))).get(0);
        assertEquals(Integer.valueOf(25), report.getKeyValue());
        CommonData<?> monitor = (CommonData<?>) read(bytes("monitor", 2, Map.of("T1", "25"))).get(0);
        assertNull(monitor.getKeyValue());
    }

    private CommonData<?> sent(PassiveSender sender) {
        // Clears the shared buffer first so leftovers from an earlier decode cannot mix in.
        buffer.clear();
        return (CommonData<?>) read(sender.parse()).get(0);
    }

    @Test
    public void senderNumbersFramesAndCarriesParams() {
        PassiveSender sender = new PassiveSender();
        HashMap<String, String> uart = new HashMap<>(Map.of("Baudrate", "9600"));
        sender.initUartData(uart);
        sender.initCheckPointData(new ArrayList<>(List.of("T1", "温度1")));
        sender.setCurrentMsisdn("1064");
        sender.setCreate_time("2026-12-01");
        sender.setBleInfos("U1", "12", "34");

        // The frame key is CREAT_TIME as written, while getCmdInfo labels the same value
        // create_time.
        assertEquals(Map.of("msisdn", "1064", "CREAT_TIME", "2026-12-01"), sent(sender.getCmdInstance("set")).getParams());
        assertEquals("msisdn:1064\ncreate_time:2026-12-01", sender.getCmdInfo("set"));
        assertEquals(Map.of("UID", "U1", "MAJOR", "12", "MINOR", "34"), sent(sender.getCmdInstance("setBle")).getParams());
        assertTrue(sender.getCmdInfo("setBle").contains("Major:12"));
        assertEquals(uart, sent(sender.getCmdInstance("uart")).getParams());
        assertEquals("{\"Baudrate\":\"9600\"}", sender.getCmdInfo("uart"));
        assertEquals(List.of("T1", "温度1"), sent(sender.cfSet()).getParams());
        assertEquals("[\"T1\",\"温度1\"]", sender.getCmdInfo("cfset"));
        // Checked on raw text: msgId 4 follows set 0, setBle 1, uart 2 and cfset 3, each parse()
        // taking the next number, while getCmdInfo takes none; params are an empty array.
        assertTrue(new String(sender.getCmdInstance("query").parse()).contains("\"cmd\":\"query\",\"msgId\":4,\"params\":[]"));
        CommonData<?> cfget = sent(sender.cfGet());
        assertEquals("cfget", cfget.getCmd());
        // cfget carries no params at all, decoded as null.
        assertNull(cfget.getParams());

        // resetMsgId restarts numbering at 0, so syn gets 0 and monitor 1, and also clears the
        // msisdn, create time and Bluetooth info, which getCmdInfo then reports as absent.
        sender.resetMsgId();
        assertEquals(0, sent(sender.getCmdInstance("syn")).getMsgId());
        assertNull(sender.getCurrentMsisdn());
        assertNull(sender.getCreate_time());
        assertNull(sender.getBleInfos());
        assertEquals("无蓝牙码信息", sender.getCmdInfo("setBle"));
        assertEquals(1, sent(sender.getCmdInstance("monitor")).getMsgId());
    }
}
