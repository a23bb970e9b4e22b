/*
 * Hands the host a named server request for one port, answered through an optional listener.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/**
 * 由宿主执行的网络请求。api为"passive"时listener为null，只通知宿主界面状态：
 * isShow 1 = 空闲，0 = 测试中，2 = 等待操作员的passive_continue
 */
public interface ISerialDexNetCallback {

    void net(String api, HashMap<String, String> params, int pos, ISerialDexNetListener listener);
}
