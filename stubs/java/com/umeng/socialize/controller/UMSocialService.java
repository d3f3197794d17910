// Stand-in for the Umeng social share SDK, which no registry serves: no real share happens; a post
// to a platform whose handler was added and whose content was set reports success, as the share
// dialog would once the user has shared.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.sso.PlatformHandler;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {

    private static final int CODE_SHARED = 200;
    /** Nothing to share: no content set, or no handler added, for the platform. */
    private static final int CODE_NOT_SET = -1;

    private final SocializeEntity mEntity;
    private final Map<SHARE_MEDIA, ShareContent> mContents = new EnumMap<SHARE_MEDIA, ShareContent>(SHARE_MEDIA.class);

    UMSocialService(String descriptor) {
        mEntity = new SocializeEntity(descriptor);
    }

    /** Stores the content for the platform it is made for, replacing what that platform had. */
    public synchronized void setShareMedia(ShareContent content) {
        mContents.put(content.getTargetPlatform(), content);
    }

    /** Reports onStart at once and the result on the main looper, as a share dialog returns. */
    public void postShare(Context context, final SHARE_MEDIA platform,
                          final SocializeListeners.SnsPostListener listener) {
        final int code;
        synchronized (this) {
            code = mContents.containsKey(platform) && PlatformHandler.isAdded(platform)
                    ? CODE_SHARED : CODE_NOT_SET;
        }
        listener.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, code, mEntity);
            }
        });
    }
}
