/*
 * Keeps a single static payment listener and an app id. post hands a result once, on the UI
 * thread, to the listener that was registered when it was called.
 */
package com.synetec.app;

/**
 * 支付回调总线：把支付结果转发给当前正在支付的页面。
 */
public final class PayBus {
    private PayBus() {}

    public interface L {
        void onPay(int errCode, String errMsg);
    }
    private static L listener;

    private static String wxAppId = "";

    public static void set(L l) { listener = l; }
    public static void clear() { listener = null; }

    public static String wxAppId() { return wxAppId == null ? "" : wxAppId; }
    public static void wxAppId(String id) { wxAppId = id == null ? "" : id; }

    /** 在 UI 线程上把结果派发给当前监听者 */
    public static void post(final int errCode, final String errMsg) {
        // The listener is captured now, so a listener set later is not cleared by this post.
        final L l = listener;
        if (l == null) return;
        U.ui(() -> {
            // 一次性事件：先摘除再派发，避免重复收到
            if (listener == l) listener = null;
            // Exceptions thrown by the listener are swallowed.
            try { l.onPay(errCode, errMsg); } catch (Throwable ignored) {}
        });
    }
}
