// Stand-in for the Umeng social share SDK, which no registry serves (what it does: see UMSocialService).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
