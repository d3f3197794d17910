/*
 * Turns push payload broadcasts into system notifications. onReceive reads the int action extra
 * and acts only on 10001, decoding the payload bytes. When the text contains content it is parsed
 * as JSON whose type picks the notification target; otherwise it becomes a plain system-message
 * notice. Every exception, including a missing extras bundle, is caught and logged, so a bad push
 * shows nothing.
 */
package com.solvevex.certified.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.activity.TimingMassActivity;
import com.solvevex.certified.activity.msg_activity.AccountMessageActivity;
import com.solvevex.certified.activity.othactivity.NoticeActivity;
import com.solvevex.certified.utils.NotificationUtil;
import com.solvevex.certified.utils.ToolUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 自定义消息广播接收器
 *
 */
public class PushDemoReceiver extends BroadcastReceiver {

    public static StringBuilder payloadData = new StringBuilder();

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取传递过来的数据
        Bundle bundle = intent.getExtras();
        try {
            // getExtras can return null, in which case getInt throws and the outer catch absorbs
            // it; action values other than 10001 fall to default and are ignored.
            switch (bundle.getInt("action")) {

                case 10001:
                    // 获取透传数据
                    byte[] payload = bundle.getByteArray("payload");
                    if (payload != null) {
                        // Decoded with the platform default charset.
                        String data = new String(payload);
                        // The raw payload under the key data is attached to the version, type 9
                        // and plain system-message notifications.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("data", data);
                        NotificationUtil notificationUtil = NotificationUtil.getInstance(MyApplication.getMyContext());
                        // A plain substring test, so any text containing content is parsed as
                        // JSON; text that is not JSON then throws and no notification is shown.
                        if (data.contains("content")) {
                            JSONObject jsonObject = new JSONObject(data);
                            // title and content are required; if either is missing, getString
                            // throws and nothing is shown.
                            String title = jsonObject.getString("title");
                            String text = jsonObject.getString("content");
                            String tickerText = title;
                            // Without a type, or with a type not listed below, parsing succeeds
                            // but no notification is posted.
                            if (jsonObject.has("type")) {
                                switch (jsonObject.getInt("type")) {
                                    case 1:
                                        JSONObject sm = jsonObject.getJSONObject("sm");
                                        PackageManager pm = MyApplication.getMyContext().getPackageManager();
                                        String versionName = pm.getPackageInfo(MyApplication.getMyContext().getPackageName(), 0).versionName;
                                        // 推送版本高于当前版本时才通知
                                        if (sm.has("version")
                                                && ToolUtil.formatWeixiaobaoVersion(sm.getString("version"))
                                                > ToolUtil.formatWeixiaobaoVersion(versionName)) {
                                            notificationUtil.showIntentActivity(title, text, tickerText, NoticeActivity.class, map);
                                        }
                                        break;
                                    case 2:
                                        notificationUtil.showIntentActivity(title, text, tickerText, TimingMassActivity.class);
                                        break;
                                    case 3:
                                        notificationUtil.showIntentActivity(title, text, tickerText, TimingMassActivity.class);
                                        break;
                                    case 4:
                                        // Passes the whole JSON object on, unlike the other cases,
                                        // which pass the raw-payload map or nothing.
                                        notificationUtil.showIntenttoMsgActivity(title, text, tickerText, AccountMessageActivity.class, jsonObject);
                                        break;
                                    case 9:
                                        notificationUtil.showIntentActivity(title, text, tickerText, NoticeActivity.class, map);
                                        break;
                                }
                            }
                        } else {
                            // Text that does not contain content is shown as is, under a fixed
                            // title and ticker.
                            notificationUtil.showIntentActivity("系统消息", data, "系统消息", NoticeActivity.class, map);
                        }
                        // Reached only when no earlier step in this branch threw.
                        Log.d("Got Payload", "Got Payload:" + data);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
