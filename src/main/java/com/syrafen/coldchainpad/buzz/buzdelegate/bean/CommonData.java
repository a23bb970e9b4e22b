/*
 * Models one serial-protocol message: a command name, a message id and a typed params value, which
 * Gson turns into and out of JSON. combineToBytes wraps the JSON in a framed, checksummed byte
 * array for sending. The static getInstance variants read a received payload back, each fixing a
 * different params type, and keep the raw bytes through setRawData.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 和单片机通信协议指定的数据模型类
 */

public class CommonData<T> extends SerialData {

    private String cmd;
    private int msgId;
    private T params;

    public CommonData()
    {
    }

    public CommonData(byte[] rawData)
    {
        super(rawData);
    }

    public CommonData(String cmd, int msgId, T params)
    {
        this.cmd = cmd;
        this.msgId = msgId;
        this.params = params;
    }

    /**
     * Builds one frame: "<STX;" + 4 hex length digits + ";" + JSON + ";" + 4 hex checksum digits +
     * ";ETX>". The fixed parts add up to 5+4+1+1+4+5 = 20 bytes, so size is 20 plus the number
     * of bytes that the JSON is written as.
     */
    public byte[] combineToBytes(Gson gson) {
        //json串
        String json = gson.toJson(this);
        //报文长度
        int size = 20 + json.getBytes().length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        //STX;xxxx;
        byte[] keys = "<STX;".getBytes();
        byteBuffer.put(keys);
        // Writes size as four uppercase hex digits, most significant first: a 30-byte JSON gives
        // size 50, written as 0032.
        byteBuffer.put(Integer.toHexString(size / 16 / 16 / 16).toUpperCase().getBytes()[0]);
        byteBuffer.put(Integer.toHexString(size / 16 / 16 % 16).toUpperCase().getBytes()[0]);
        byteBuffer.put(Integer.toHexString(size / 16 % 16).toUpperCase().getBytes()[0]);
        byteBuffer.put(Integer.toHexString(size % 16).toUpperCase().getBytes()[0]);
        byteBuffer.put((byte) ';');
        byteBuffer.put(json.getBytes());
        byteBuffer.put((byte) ';');
        // After flip, remaining() is 11 plus the JSON length, so the loop sums from the length
        // digits through the ';' after the JSON and skips "<STX;".
        byteBuffer.flip();
        int sum = 0;

        //校验
        for (int i = 5; i < byteBuffer.remaining(); i++) {
            sum += 0x000000ff & byteBuffer.get(i);
        }
        // Keeps the low 16 bits of the sum and zero-pads them to four digits, so 0x1A3 becomes
        // 01A3.
        String xcode = Integer.toHexString(0x0000ffff & sum);
        for (int j = 0; j < 4 - xcode.length(); j++) {
            xcode = "0" + xcode;
        }
        xcode = xcode.toUpperCase();
        // Position is 0 after flip, so compact moves nothing; it puts position back at the end of
        // the written bytes with limit at capacity, so the checksum and trailer follow the ';'.
        byteBuffer.compact();
        byteBuffer.put(xcode.getBytes());
        byteBuffer.put(";ETX>".getBytes());

        byte[] bytes = byteBuffer.array();
        Logger.d(new String(bytes));
        return bytes;
    }

    /**
     * Gson throws when params do not fit a string map, which lets PassiveParser fall through to
     * the string variant and then the list variant.
     */
    public static CommonData<HashMap<String, String>> getInstance(Gson gson, byte[] rawDatas) throws Exception
    {
        TypeToken<CommonData<HashMap<String, String>>> typeToken = new TypeToken<CommonData<HashMap<String, String>>>(){};
        CommonData<HashMap<String, String>> commonData = gson.fromJson(new String(rawDatas), typeToken.getType());
        commonData.setRawData(rawDatas);
        return commonData;
    }

    public static CommonData<String> getStrInstance(Gson gson, byte[] rawDatas) throws Exception
    {
        TypeToken<CommonData<String>> typeToken = new TypeToken<CommonData<String>>(){};
        CommonData<String> commonData = gson.fromJson(new String(rawDatas), typeToken.getType());
        commonData.setRawData(rawDatas);
        return commonData;
    }

    public static CommonData<ArrayList<String>> getListInstance(Gson gson, byte[] rawDatas) throws Exception
    {
        TypeToken<CommonData<ArrayList<String>>> typeToken = new TypeToken<CommonData<ArrayList<String>>>(){};
        CommonData<ArrayList<String>> commonData = gson.fromJson(new String(rawDatas), typeToken.getType());
        commonData.setRawData(rawDatas);
        return commonData;
    }

    /**
     * Works only for "report": it parses the value of the first map entry as an integer, and
     * HashMap order decides which entry that is. Non-map params, an empty map or a non-numeric
     * value reach the catch and give null, as does any other cmd.
     */
    public Integer getKeyValue()
    {
        if ("report".equals(cmd)) {
            try {
                return Integer.parseInt(((HashMap<String, String>)params).entrySet().iterator().next().getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }
}
