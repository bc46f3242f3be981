package com.synetec.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.synetec.app.PayBus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调页：微信把支付结果送到这里，转交 PayBus 后关闭。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = WXAPIFactory.createWXAPI(this, PayBus.wxAppId());
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (!api.handleIntent(i, this)) finish();
    }

    @Override public void onReq(BaseReq req) { finish(); }

    @Override public void onResp(BaseResp resp) {
        PayBus.post(resp.errCode, resp.errStr);
        finish();
    }
}
