// Stand-in for the Tencent QQ open SDK, which no registry serves (what it does: see com.tencent.tauth.Tencent).
package com.tencent.connect.auth;

/** The QQ session: app id, access token with its expiry, and the user's openid. */
public class QQToken {

    private final String mAppId;
    private String mAccessToken;
    private long mExpiresAt;
    private String mOpenId;

    public QQToken(String appId) {
        mAppId = appId;
    }

    /** expiresIn is the token's lifetime in seconds from now; one that is no number gives no session. */
    public synchronized void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        try {
            mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        } catch (NumberFormatException e) {
            mExpiresAt = 0;
        }
    }

    public synchronized void setOpenId(String openId) {
        mOpenId = openId;
    }

    public synchronized String getOpenId() {
        return mOpenId;
    }

    public synchronized boolean isSessionValid() {
        return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpiresAt;
    }
}
