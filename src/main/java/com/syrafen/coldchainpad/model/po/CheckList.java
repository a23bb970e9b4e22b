/*
 * Holds a check's name and its pass flag, both set once in the constructor and read only through
 * the getters.
 */
package com.syrafen.coldchainpad.model.po;

/**
 * 上报结果中的一项检查
 */
public class CheckList {

    private String name;
    private boolean checkResult;

    public CheckList(String name, boolean checkResult) {
        this.name = name;
        this.checkResult = checkResult;
    }

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
