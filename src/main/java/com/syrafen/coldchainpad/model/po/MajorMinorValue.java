/*
 * Holds one property as a code and its value, so uid, major and minor share one shape and are told
 * apart only by propertyCode.
 */
package com.syrafen.coldchainpad.model.po;

/**
 * 蓝牙码的一项属性：uid、major或minor
 */
public class MajorMinorValue {

    private String propertyCode;
    private String propertyValue;

    public MajorMinorValue(String propertyCode, String propertyValue) {
        this.propertyCode = propertyCode;
        this.propertyValue = propertyValue;
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
