package com.dalvomex.social.thirdparty.param;

import com.dalvomex.social.exception.MLException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

/**
 * Turns share content into a WeChat request. The timeline flag picks the moments scene over a chat.
 */
public class WechatShareItem {

    private final String text;
    private final String imagePath;
    private final boolean timeline;

    public WechatShareItem(ShareItem item) {
        this.text = item.getText();
        this.imagePath = item.getImagePath();
        this.timeline = item.isTimeline();
    }

    /**
     * An image-only share: text stays null, so the message gets no description.
     */
    public WechatShareItem(String imagePath, boolean timeline) {
        this.text = null;
        this.imagePath = imagePath;
        this.timeline = timeline;
    }

    /**
     * An image message with the text as its description when there is an image, else a text message.
     */
    public SendMessageToWX.Req asMessage() throws MLException {
        if (imagePath == null) {
            // This branch is taken even when text is null. checkArgs in buildRequest then decides
            // whether the request may go out.
            WXMediaMessage message = new WXMediaMessage(new WXTextObject(text));
            message.description = text;
            return buildRequest("text", message);
        }
        return asImageMessage();
    }

    /**
     * This builds an image message even when imagePath is null. Only checkArgs stands between that
     * request and the caller.
     */
    public SendMessageToWX.Req asImageMessage() throws MLException {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);
        WXMediaMessage message = new WXMediaMessage(imageObject);
        message.description = text;
        return buildRequest("img", message);
    }

    private SendMessageToWX.Req buildRequest(String type, WXMediaMessage message) throws MLException {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type plus the current ms, e.g. "img12345". Two shares of the same
        // type in the same ms get the same transaction.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        // These are the only two scenes: timeline false always means a chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // IWXAPI.sendReq drops a request that fails checkArgs without telling the caller.
        if (!req.checkArgs()) {
            throw new MLException("Invalid WeChat share message: " + type);
        }
        return req;
    }
}
