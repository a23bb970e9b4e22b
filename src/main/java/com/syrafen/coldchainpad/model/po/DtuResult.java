/*
 * Bundles the overall pass flag with the per-check entries, both set once in the constructor; the
 * list is kept as passed, not copied.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * dtuResultUp2上报结果：result为全部检查是否通过
 */
public class DtuResult {

    private boolean result;
    private List<CheckList> checkList;

    public DtuResult(boolean result, List<CheckList> checkList) {
        this.result = result;
        this.checkList = checkList;
    }

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
