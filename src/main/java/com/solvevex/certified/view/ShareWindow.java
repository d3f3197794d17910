/*
 * Prepares and posts shares to QQ, QZone, WeChat chats and WeChat Moments through one static
 * social service. An init method registers the platform handlers and stores one content object per
 * target on that service. A post method then sends the stored content to the chosen platform. So
 * the matching init call has to run before the post call. Every init method casts the given
 * Context to Activity, so callers must pass an Activity.
 */
package com.solvevex.certified.view;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.solvevex.certified.R;

public class ShareWindow {
    /**
     * Every method uses this service, so content stored by an init call is still there when a post
     * method runs later.
     */
    private static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * 初始化qq
     */
    public static void initQQSocialSDK(Context context, String title, String imgurl, String content, String linkUrl) {
        String appID = "YOUR_QQ_APP_ID";
        String appKey = "YOUR_QQ_APP_KEY";
        // 添加QQ支持
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context, appID, appKey);
        qqSsoHandler.addToSocialSDK();
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) context, appID, appKey);
        qZoneSsoHandler.addToSocialSDK();

        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setShareContent(content);
        qqShareContent.setTitle(title);
        // An empty image URL falls back to the launcher icon. A null URL is not equal to the empty
        // string, so it goes to the URL branch.
        if ("".equals(imgurl)) {
            UMImage mUMImgBitmap = new UMImage((Activity) context, R.mipmap.ic_launcher);
            qqShareContent.setShareImage(mUMImgBitmap);
        } else {
            UMImage mUMImgBitmap = new UMImage((Activity) context, imgurl);
            qqShareContent.setShareImage(mUMImgBitmap);
        }
        qqShareContent.setTargetUrl(linkUrl);
        mController.setShareMedia(qqShareContent);


        // QZone gets its own content object with the same text, title, link and image choice as
        // the QQ one, so both targets hold matching content.
        QZoneShareContent qzone = new QZoneShareContent();

//设置分享内容
        qzone.setShareContent(content);
//设置点击消息的跳转URL
        qzone.setTargetUrl(linkUrl);
//设置分享内容的标题
        qzone.setTitle(title);
//设置分享图片
        if ("".equals(imgurl)) {
            UMImage localImage = new UMImage((Activity) context, R.mipmap.ic_launcher);
            qzone.setShareImage(localImage);
        } else {
            //设置分享图片
            UMImage localImage = new UMImage((Activity) context, imgurl);
            qzone.setShareImage(localImage);
        }

//设置分享内容
        mController.setShareMedia(qzone);
    }

    /**
     * 微信分享sdk初始化
     */
    public static void initWeixinSocialSDK(Context context, String title, String imgurl, String content, String linkUrl) {
        // 添加微信平台
        String appID = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";


        // Two handlers are built from the same id and secret. Setting the circle flag on the
        // second one makes it the Moments target, while the first one serves chats.
        UMWXHandler wxHandler = new UMWXHandler((Activity) context, appID, appSecret);
        wxHandler.addToSocialSDK();

        //朋友圈
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler((Activity) context, appID, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(content);
        weixinContent.setTargetUrl(linkUrl);
        weixinContent.setTitle(title);

        if ("".equals(imgurl)) {
            weixinContent.setShareImage(new UMImage((Activity) context, R.mipmap.ic_launcher));
        } else {
            weixinContent.setShareImage(new UMImage((Activity) context, imgurl));
        }
        mController.setShareMedia(weixinContent);

        // Moments content mirrors the chat content, with the same launcher-icon fallback when the
        // image URL is empty.
        CircleShareContent circleMedia = new CircleShareContent();

        circleMedia.setShareContent(content);

        if ("".equals(imgurl)) {
            //设置朋友圈分享的图片资源

            circleMedia.setShareImage(new UMImage((Activity) context, R.mipmap.ic_launcher));
        } else {
            //设置朋友圈分享的图片资源
            circleMedia.setShareImage(new UMImage((Activity) context, imgurl));
        }

        circleMedia.setTargetUrl(linkUrl);

        //设置朋友圈title
        circleMedia.setTitle(title);
        mController.setShareMedia(circleMedia);
    }

    public static void customQQShare(final Context context, SHARE_MEDIA shareMedia) {
        // Posts whatever content the shared service holds for the given platform. Only a result
        // code of 200 shows a success toast; any other code gives no feedback.
        mController.postShare(context, shareMedia, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                if (eCode == 200) {
                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    public static void customShare(final Context context, final SHARE_MEDIA share_media) {
        // Same flow as customQQShare for whatever platform is passed in: it posts the stored
        // content and shows the toast only on code 200.
        mController.postShare(context, share_media, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                if (eCode == 200) {
                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
