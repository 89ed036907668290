// Stand-in for the old WeChat SDK's WXMediaMessage: the shared message's title, description,
// thumbnail bytes and media object (a web page here).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    /** What a message carries; WXWebpageObject is the only kind the app uses. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    /**
     * No size limit here; the SDK refuses thumbnails over 32 KB.
     */
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
