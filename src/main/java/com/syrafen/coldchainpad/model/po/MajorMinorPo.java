/*
 * Wraps the property entries the server sends for a Bluetooth code; the list is stored as given,
 * not copied.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * 服务器返回的蓝牙码信息
 */
public class MajorMinorPo {

    private List<MajorMinorValue> values;

    public MajorMinorPo(List<MajorMinorValue> values) {
        this.values = values;
    }

    public List<MajorMinorValue> getValues() {
        return values;
    }
}
