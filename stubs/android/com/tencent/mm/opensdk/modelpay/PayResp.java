package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat open SDK's PayResp (billing stand-in; a device build takes the real SDK). */
public class PayResp extends BaseResp {}
