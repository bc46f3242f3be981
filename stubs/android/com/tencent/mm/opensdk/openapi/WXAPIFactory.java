package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat open SDK (billing is not rebuilt; a device build takes the real SDK).
 * It answers unpaid: sendReq hands errCode -2 (cancelled) to the app's .wxapi.WXPayEntryActivity,
 * as the WeChat app would, and handleIntent reads it back into a PayResp.
 */
public final class WXAPIFactory {
    private WXAPIFactory() {}

    /** The errCode sendReq answers. Only tests set it (0 = paid); nothing in the app does. */
    public static int testResult = -2;

    private static final String CODE = "stub.wx.errCode", STR = "stub.wx.errStr";

    public static IWXAPI createWXAPI(Context ctx, String appId) { return createWXAPI(ctx, appId, true); }

    public static IWXAPI createWXAPI(Context ctx, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override public boolean registerApp(String id) { return true; }

            @Override public boolean sendReq(BaseReq req) {
                int code = testResult;
                try {
                    ctx.startActivity(new Intent().setClassName(ctx.getPackageName(), ctx.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(CODE, code).putExtra(STR, code == 0 ? "" : "未完成支付（支付通道的替身）"));
                    return true;
                } catch (RuntimeException e) { return false; }
            }

            @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler h) {
                if (intent == null || !intent.hasExtra(CODE)) return false;
                BaseResp r = new PayResp();
                r.errCode = intent.getIntExtra(CODE, -1);
                r.errStr = intent.getStringExtra(STR);
                h.onResp(r);
                return true;
            }
        };
    }
}
