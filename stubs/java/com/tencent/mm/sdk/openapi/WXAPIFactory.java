// Stand-in for the old WeChat SDK's WXAPIFactory: creates the client that talks to the WeChat app.
// The client hands each request to WeChat (package com.tencent.mm) as an Intent, the way a phone
// passes it on: action "com.tencent.mm.action.SEND_MESSAGE", FLAG_ACTIVITY_NEW_TASK, and extras
// "scene" (int), "transaction", "title", "description", "webpageUrl" (Strings) and "thumbData"
// (byte[]). sendReq answers false when no activity takes the Intent (WeChat not installed).
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public final class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String ACTION_SEND_MESSAGE = "com.tencent.mm.action.SEND_MESSAGE";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Both arguments are ignored here, unlike the SDK, which keeps the app ID and may check
        // WeChat's signature.
        return new WeChatClient(context);
    }

    private static class WeChatClient implements IWXAPI {

        private final Context m_context;

        WeChatClient(Context context) {
            m_context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true here; the SDK's registerApp gives false when WeChat is missing.
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (req == null) {
                return false;
            }
            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.setPackage(WECHAT_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("scene", req.scene);
            intent.putExtra("transaction", req.transaction);
            WXMediaMessage message = req.message;
            if (message != null) {
                intent.putExtra("title", message.title);
                intent.putExtra("description", message.description);
                if (message.mediaObject instanceof WXWebpageObject) {
                    intent.putExtra("webpageUrl", ((WXWebpageObject) message.mediaObject).webpageUrl);
                }
                if (message.thumbData != null) {
                    intent.putExtra("thumbData", message.thumbData);
                }
            }
            try {
                m_context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }
    }
}
