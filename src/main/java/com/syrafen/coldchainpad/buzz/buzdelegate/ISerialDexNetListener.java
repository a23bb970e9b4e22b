/*
 * Returns a server call's result or failure, tagged with the port that asked.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * 网络请求结果回调，pos为发起请求的串口
 */
public interface ISerialDexNetListener {

    void netSuccess(Object data, Integer pos);

    void netError(Throwable t, Integer pos);
}
