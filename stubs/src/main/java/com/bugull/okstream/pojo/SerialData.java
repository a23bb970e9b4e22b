package com.bugull.okstream.pojo;

/**
 * Stand-in for the okstream serial library's frame type (the library is not served by any
 * registry): one decoded frame, holding its raw bytes.
 */
public class SerialData {

    private byte[] rawData;

    public SerialData() {
    }

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
