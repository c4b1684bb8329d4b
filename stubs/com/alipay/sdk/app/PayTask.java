// Stand-in for the Alipay SDK's PayTask (billing service): answers a cancelled, unpaid payment unless a test sets it paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** Only tests call this. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Returns a fixed answer without showing any Alipay screen or contacting Alipay, unlike the
     * SDK, which runs a real payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (answerPaid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }
}
