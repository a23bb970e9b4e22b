package com.syrafen.coldchainpad.stub;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DTU device under test (there is no device here): plugged into a serial port, it
 * reads the pad's frames with its own PassiveParser and answers each as the device would, from
 * what it was sent and its own state. Tests override {@link #answer} for a faulty device.
 */
public class DtuDeviceStub implements SerialConnectionManager.Device {

    private final Gson gson = new Gson();
    private final PassiveParser parser = new PassiveParser();
    private final ByteBuffer buffer = ByteBuffer.allocate(0x10000);
    private final HashMap<String, String> info;
    private final HashMap<String, String> readings;
    private final HashMap<String, String> uart = new HashMap<>();
    private final ArrayList<String> checkPoints = new ArrayList<>();
    private final List<CommonData<?>> received = new ArrayList<>();

    public DtuDeviceStub(Map<String, String> info, Map<String, String> readings) {
        this.info = new HashMap<>(info);
        this.readings = new HashMap<>(readings);
    }

    @Override
    public void write(byte[] bytes, SerialConnectionManager port) {
        List<CommonData<?>> requests = new ArrayList<>();
        synchronized (this) {
            buffer.put(bytes);
            List<SerialData> frames = parser.parse(buffer);
            if (frames == null) {
                return;
            }
            for (SerialData frame : frames) {
                if (frame instanceof CommonData) {
                    requests.add((CommonData<?>) frame);
                    received.add((CommonData<?>) frame);
                }
            }
        }
        for (CommonData<?> request : requests) {
            CommonData<?> reply = answer(request);
            if (reply != null) {
                port.receive(reply.combineToBytes(gson));
            }
        }
    }

    /**
     * The reply to one request, or null for none. syn is acknowledged; uart and cfset are kept
     * and echoed; monitor gives the readings and info the info map; set stores its values into
     * the info map and echoes them.
     */
    @SuppressWarnings("unchecked")
    protected CommonData<?> answer(CommonData<?> request) {
        Object params = request.getParams();
        switch (request.getCmd()) {
            case "syn":
                return reply("ack", request, null);
            case "uart":
                uart.clear();
                uart.putAll((Map<String, String>) params);
                return reply("uart", request, new HashMap<>(uart));
            case "cfset":
                checkPoints.clear();
                checkPoints.addAll((List<String>) params);
                return reply("cfset", request, new ArrayList<>(checkPoints));
            case "monitor":
                return reply("monitor", request, new HashMap<>(readings));
            case "info":
                return reply("info", request, getInfo());
            case "set":
                Map<String, String> values = params == null ? new HashMap<>() : (Map<String, String>) params;
                synchronized (this) {
                    info.putAll(values);
                }
                return reply("set", request, new HashMap<>(values));
            default:
                return null;
        }
    }

    protected static <T> CommonData<T> reply(String cmd, CommonData<?> request, T params) {
        return new CommonData<>(cmd, request.getMsgId(), params);
    }

    public synchronized HashMap<String, String> getInfo() {
        return new HashMap<>(info);
    }

    /** Every frame the device has read, oldest first. */
    public synchronized List<CommonData<?>> getReceived() {
        return new ArrayList<>(received);
    }
}
