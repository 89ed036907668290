// Stand-in for the old WeChat SDK's client interface (com.tencent.mm.sdk.openapi): registers the
// app with WeChat and sends it share requests. Only what the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
