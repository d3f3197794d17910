// Stand-in for the Umeng social share SDK, which no registry serves (what it does: see UMSocialService).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** What is shared to one platform: text, title, image and link. */
public abstract class ShareContent {

    private String mContent;
    private String mTitle;
    private UMImage mImage;
    private String mTargetUrl;

    public abstract SHARE_MEDIA getTargetPlatform();

    public void setShareContent(String content) {
        mContent = content;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShareImage(UMImage image) {
        mImage = image;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }
}
