// Stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), sharing into another
// app, which is not rebuilt here. WeChat is not on this host: the API registers nothing and sends
// nothing (both answer false); it keeps the last request in lastRequest so a test can see what the
// app would have shared.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static BaseReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastRequest = req;
                return false;
            }
        };
    }
}
