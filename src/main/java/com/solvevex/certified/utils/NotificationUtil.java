/*
 * Posts status-bar notifications for pushed messages after recording what each push changes.
 * Callers get the one shared instance through getInstance, which keeps the application context
 * and, on Android O and later, registers the "push" channel that every notification is posted to.
 * The entry points that take extra data first write to the database (a Notification row, or the
 * new-message flag on matching CurAccount rows plus a preference and a broadcast), then build an
 * Intent and pass it to show. Only show checks the switch_push setting, so those records and the
 * broadcast happen even when notifications are turned off.
 */
package com.solvevex.certified.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvevex.certified.R;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.Notification;
import com.solvevex.certified.db.Setting;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * 推送消息的通知栏提醒。设置中关闭推送（switch_push 为 "0"）时不提醒。
 */
public class NotificationUtil {

    private static final String CHANNEL = "push";
    /**
     * Created lazily by getInstance, which is synchronized so two threads can't each build a
     * manager.
     */
    private static NotificationUtil instance;
    private Context context;
    private NotificationManager manager;
    /**
     * Incremented before each post, so the first id is 1; it serves as both the notification id
     * and the PendingIntent request code.
     */
    private int notifyId = 0;

    private NotificationUtil(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // doesn't hold an Activity.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "消息推送", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static synchronized NotificationUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtil(context);
        }
        return instance;
    }

    /**
     * 系统消息：存入通知表（系统消息列表），点击打开 activity，extras 作为 "map" 传入
     */
    public void showIntentActivity(String title, String text, String ticker, Class<?> activity, HashMap<String, String> extras) {
        try {
            Notification notice = new Notification();
            notice.setTitle(title);
            notice.setContent(text);
            notice.setCreateTime(System.currentTimeMillis());
            // A failed save is logged and swallowed, so the notification is still shown.
            DBHelper.getHelper(context).getNotificationDao().create(notice);
        } catch (Exception e) {
            Log.e("NotificationUtil", "save notice", e);
        }
        Intent intent = new Intent(context, activity);
        // The HashMap travels as a Serializable extra under the key "map".
        intent.putExtra("map", extras);
        show(title, text, ticker, intent);
    }

    public void showIntentActivity(String title, String text, String ticker, Class<?> activity) {
        show(title, text, ticker, new Intent(context, activity));
    }

    /**
     * 公众号新消息：payload 的 wx_origin_id 对应的公众号标记为有新消息，菜单显示红点，消息列表刷新；
     * 点击打开 activity，payload 作为 "data" 传入
     */
    public void showIntenttoMsgActivity(String title, String text, String ticker, Class<?> activity, JSONObject payload) {
        try {
            List<CurAccount> accounts = DBHelper.getHelper(context).getCurAccountDao()
                    .queryForEq("wx_origin_id", payload.optString("wx_origin_id"));
            for (CurAccount account : accounts) {
                account.setHasNewMsg(1);
                // Seconds since the epoch, narrowed to int.
                account.setMsgNewTime((int) (System.currentTimeMillis() / 1000));
                DBHelper.getHelper(context).getCurAccountDao().update(account);
            }
        } catch (Exception e) {
            Log.e("NotificationUtil", "mark account", e);
        }
        // Written before the broadcast goes out, and apply updates the in-memory preferences at
        // once, so a receiver that reads SP_NEW_MESSAGE already finds "1".
        SPUtils.put(context, "SP_NEW_MESSAGE", "1");
        context.sendBroadcast(new Intent("NOTIFY_NEW_MESSAGE"));
        Intent intent = new Intent(context, activity);
        // The payload is passed as JSON text, not as an object, so the receiving screen has to
        // parse it.
        intent.putExtra("data", payload.toString());
        show(title, text, ticker, intent);
    }

    private void show(String title, String text, String ticker, Intent intent) {
        if (!pushEnabled()) {
            return;
        }
        // A new request code for each notification keeps each PendingIntent separate; with one
        // shared code, FLAG_UPDATE_CURRENT would replace the extras of earlier notifications that
        // are still showing with the newest ones.
        notifyId++;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The FLAG_IMMUTABLE constant only exists from API 23, so it is added only there.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getActivity(context, notifyId, intent, flags);
        // setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(notifyId, builder.build());
    }

    private boolean pushEnabled() {
        try {
            List<Setting> list = DBHelper.getHelper(context).getSettingDao().queryForEq("key", "switch_push");
            // No switch_push row means push is on; only the exact value "0" turns it off, so "1",
            // "" or any other text leave it on.
            return list.isEmpty() || !"0".equals(list.get(0).getValue());
        } catch (Exception e) {
            // A database error also counts as push on.
            return true;
        }
    }
}
