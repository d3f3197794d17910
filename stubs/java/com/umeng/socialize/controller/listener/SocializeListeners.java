// Stand-in for the Umeng social share SDK, which no registry serves (what it does: see UMSocialService).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    private SocializeListeners() {
    }

    public interface SnsPostListener {
        void onStart();

        /** code 200 means the share went out. */
        void onComplete(SHARE_MEDIA platform, int code, SocializeEntity entity);
    }
}
