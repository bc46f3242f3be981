package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask (billing is not rebuilt; a device build takes the real SDK).
 * It answers unpaid: resultStatus 6001 with a memo.
 */
public class PayTask {
    /** The resultStatus payV2 answers. Only tests set it ("9000" = paid); nothing in the app does. */
    public static String testResult = "6001";

    public PayTask(Activity act) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String st = testResult;
        Map<String, String> m = new HashMap<>();
        m.put("resultStatus", st);
        m.put("memo", "9000".equals(st) ? "" : "未完成支付（支付通道的替身）");
        return m;
    }
}
