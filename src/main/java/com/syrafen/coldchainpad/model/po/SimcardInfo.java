/*
 * Holds a SIM's msisdn and creation time as plain strings set once in the constructor; no date
 * parsing happens here.
 */
package com.syrafen.coldchainpad.model.po;

/**
 * 服务器返回的sim卡信息
 */
public class SimcardInfo {

    private String msisdn;
    private String createTime;

    public SimcardInfo(String msisdn, String createTime) {
        this.msisdn = msisdn;
        this.createTime = createTime;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getCreateTime() {
        return createTime;
    }
}
