package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat open SDK's BaseResp (billing stand-in; a device build takes the real SDK). */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
}
