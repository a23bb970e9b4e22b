/*
 * Pushes one port's display text, its colour type and an extra string to the host.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/**
 * UI展示回调：((文字, 颜色类型), 附加值)
 */
public interface ISerialDexUiValueCallback {

    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}
