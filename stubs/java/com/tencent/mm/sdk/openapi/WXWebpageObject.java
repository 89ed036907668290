// Stand-in for the old WeChat SDK's WXWebpageObject: a message's media object that is a link to
// a web page.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
