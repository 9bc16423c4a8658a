package com.dalvomex.social.thirdparty.param;

/**
 * Content to share: a text, an optional local image, and whether it goes to the timeline (moments)
 * instead of a chat.
 */
public class ShareItem {

    private final String text;
    private final String imagePath;
    private final boolean timeline;

    /**
     * None of the arguments is checked. A null imagePath makes WechatShareItem send a text
     * message.
     */
    public ShareItem(String text, String imagePath, boolean timeline) {
        this.text = text;
        this.imagePath = imagePath;
        this.timeline = timeline;
    }

    public String getText() {
        return text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isTimeline() {
        return timeline;
    }
}
