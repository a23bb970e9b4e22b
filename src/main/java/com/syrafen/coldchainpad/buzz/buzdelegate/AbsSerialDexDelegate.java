package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.util.HashMap;

/**
 * 串口插件基类：管理每个串口的Sender和连接，并把解析出的每一帧交给子类处理
 */
public abstract class AbsSerialDexDelegate {

    /** 串口数量，插件使用第3号串口 */
    public static final int PORT_COUNT = 4;

    /**
     * Set by init; subclasses read it as key aliases and as the starting data.
     */
    protected HashMap<String, String> params;

    protected ISerialDexUiValueCallback uiValueCallback;

    protected ISerialDexStatusCallback statusCallback;

    protected ISerialDexNetCallback netCallback;

    /**
     * One sender per port, indexed 0 to PORT_COUNT - 1. Only init creates them, so data loaded
     * into a sender stays through close and open.
     */
    protected ISendable[] senders;

    /**
     * Null until the first open; close does nothing before that.
     */
    protected SerialConnectionManager[] managers;

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    /**
     * Called for every frame that the parser of port pos decoded.
     */
    protected abstract void parse(SerialData data, int pos, SerialConnectionManager manager, ISendable sender);

    /**
     * Commands from the host's UI, such as "passive_start" or "uart", for the port at index.
     */
    public abstract void manualResult(Pair<String, String> pair, Integer index);

    /**
     * Keeps the params and makes one sender per port, so that "uart" and "checkPoint" can be
     * loaded before the ports are opened.
     */
    public void init(HashMap<String, String> params) {
        this.params = params;
        senders = new ISendable[PORT_COUNT];
        for (int i = 0; i < PORT_COUNT; i++) {
            senders[i] = provideSender();
        }
    }

    public void open() {
        managers = new SerialConnectionManager[PORT_COUNT];
        for (int i = 0; i < PORT_COUNT; i++) {
            final int pos = i;
            managers[i] = new SerialConnectionManager(i, provideParser());
            // pos is a final copy of i, so each listener passes its own port's manager and sender.
            // senders must already exist, so init has to run before open.
            managers[i].setOnReceiveListener(data -> parse(data, pos, managers[pos], senders[pos]));
            managers[i].open();
        }
    }

    public void close() {
        if (managers != null) {
            for (SerialConnectionManager manager : managers) {
                manager.close();
            }
        }
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }
}
