/*
 * Tells the host when a port's test run begins and how it ends.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * 测试流程开始与结束回调
 */
public interface ISerialDexStatusCallback {

    void start(int pos);

    void end(boolean success, int pos);
}
