package com.bugull.okserial;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the okserial library's serial port (the library is not served by any registry, and
 * there is no serial hardware here). One port by number: send() writes a frame's bytes to the
 * device plugged into that port number; the bytes that the device writes back go into the port's
 * buffer and through its parser, and each decoded frame goes to the receive listener. With nothing
 * plugged in, or the port closed, bytes go nowhere.
 */
public class SerialConnectionManager {

    /** What can be plugged into a port: it gets every byte written to the port. */
    public interface Device {
        void write(byte[] bytes, SerialConnectionManager port);
    }

    public interface OnReceiveListener {
        void onReceive(SerialData data);
    }

    private static final Map<Integer, Device> PLUGGED = new ConcurrentHashMap<>();

    private final int port;
    private final IParser parser;
    private final ByteBuffer buffer = ByteBuffer.allocate(0x10000); // the longest frame that four hex length digits allow
    private OnReceiveListener listener;
    private volatile boolean open;

    public SerialConnectionManager(int port, IParser parser) {
        this.port = port;
        this.parser = parser;
    }

    public static void plug(int port, Device device) {
        PLUGGED.put(port, device);
    }

    public static void unplug(int port) {
        PLUGGED.remove(port);
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.listener = listener;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public void send(ISendable sendable) {
        Device device = PLUGGED.get(port);
        if (open && device != null) {
            device.write(sendable.parse(), this);
        }
    }

    /** Bytes that the device sends back over the line. */
    public void receive(byte[] bytes) {
        List<SerialData> frames;
        synchronized (buffer) {
            if (!open) {
                return;
            }
            buffer.put(bytes);
            frames = parser.parse(buffer);
        }
        if (frames != null && listener != null) {
            for (SerialData frame : frames) {
                listener.onReceive(frame);
            }
        }
    }
}
