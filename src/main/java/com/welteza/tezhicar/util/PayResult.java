/*
 * Copies two entries of the answer map as they are, and either is null when its key is absent.
 * Unlike AuthResult, the result text is not split into fields.
 */
package com.welteza.tezhicar.util;

import java.util.Map;

/** The Alipay answer map's resultStatus and result. */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
