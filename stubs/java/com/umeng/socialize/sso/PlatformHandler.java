// Stand-in for the Umeng social share SDK, which no registry serves (what it does: see UMSocialService).
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

/** Registers a platform as a share target once addToSocialSDK is called. */
public abstract class PlatformHandler {

    private static final Set<SHARE_MEDIA> ADDED = EnumSet.noneOf(SHARE_MEDIA.class);

    protected abstract SHARE_MEDIA getTargetPlatform();

    public void addToSocialSDK() {
        synchronized (ADDED) {
            ADDED.add(getTargetPlatform());
        }
    }

    public static boolean isAdded(SHARE_MEDIA platform) {
        synchronized (ADDED) {
            return ADDED.contains(platform);
        }
    }
}
