/*
 * Static helpers with no shared state. They cover parsing and formatting (digit check, version
 * numbers, dates, HTML entities), image and file work on local paths (compress, copy, delete,
 * load, save to the public Pictures folder), runtime permission requests whose results come back
 * with the two request codes, and session handling that clears the login and opens the login or QR
 * screen. getUUID and saveFile take the application context from MyApplication. compressBitmap,
 * copyfile, getLoacalBitmap and saveFile catch and print their exceptions, and report failure only
 * through a null or false result where they return one.
 */
package com.solvevex.certified.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.solvevex.certified.LoginActivity;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.activity.AuthorQrcodeActivity;
import com.solvevex.certified.api.WxbHttpComponent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 常用工具方法
 */
public class ToolUtil {

    /**
     * The Activity's onRequestPermissionsResult receives these codes back and uses them to tell
     * which request finished.
     */
    public static final int REQUEST_READ_FILE = 1001;
    public static final int REQUEST_TAKE_PHOTO = 1002;

    /**
     * 是否为非空的纯数字
     */
    public static boolean isNumeric(String str) {
        // The pattern needs at least one ASCII digit and nothing else, so null, "", "-1" and "1.0"
        // all give false.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * 版本号转成可比较的数字，如 "2.1.3" -> 2001003000
     */
    public static long formatWeixiaobaoVersion(String version) {
        // Each of up to four segments takes three decimal places of the result. For "2.1.3" the
        // running value goes 2, 2001, 2001003 and then 2001003000, with the missing fourth segment
        // counted as 0.
        long result = 0;
        // A null version has no segments and gives 0.
        String[] parts = version == null ? new String[0] : version.split("\\.");
        // Exactly four rounds, so segments past the fourth are ignored; the largest possible
        // result, 999999999999, fits easily in a long.
        for (int i = 0; i < 4; i++) {
            long num = 0;
            if (i < parts.length) {
                // Non-digits are stripped, so "3beta" counts as 3, and a segment with no digits
                // counts as 0.
                String digits = parts[i].replaceAll("[^0-9]", "");
                if (digits.length() > 0 && digits.length() < 4) {
                    num = Long.parseLong(digits);
                } else if (digits.length() >= 4) {
                    // Four or more digits are capped at 999 so they can't spill into the next
                    // segment; "1.2000" gives 1999000000.
                    num = 999;
                }
            }
            result = result * 1000 + num;
        }
        return result;
    }

    /**
     * 距今天 days 天的日期，格式 yyyy-MM-dd，负数为之前
     */
    public static String getOtherDateTime(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar carries over months and years, so -1 on the first day of a month gives the last
        // day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * 时间戳(秒)格式化
     */
    public static String formatDataTime(long time, String format) {
        // time is in seconds and is multiplied to milliseconds, then shown in the device's default
        // time zone; 86400 with "yyyy-MM-dd" gives 1970-01-02 in UTC.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time * 1000L));
    }

    /**
     * 按比例缩放图片，再降低质量直到不超过 maxSize(KB)，覆盖原文件
     */
    public static void compressBitmap(String path, float scaleWidth, float scaleHeight, int maxSize) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // decodeFile returns null for a missing or undecodable file, and then the file is left
            // untouched.
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // Scaling 0.5 by 0.5 turns an 800x600 bitmap into 400x300; the last argument turns on
            // filtering for smoother scaling.
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // Size is compared in whole kilobytes rounded down, so with maxSize 100 anything under
            // 101 KB passes. Quality steps 100, 90, down to 10, so there are at most ten encodes,
            // and the result can still be larger than maxSize at quality 10.
            while (baos.size() / 1024 > maxSize && quality > 10) {
                baos.reset();
                quality -= 10;
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            // Overwrites the source path with JPEG bytes, whatever format the file had before.
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            // createBitmap can return the source itself, for example at scale 1 by 1, so the copy
            // is recycled separately only when it is a different object.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制文件，rewrite 为 true 时覆盖已有的目标文件
     */
    public static void copyfile(File fromFile, File toFile, boolean rewrite) {
        // Returns quietly when the source is missing, is a directory or can't be read.
        if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
            return;
        }
        if (toFile.getParentFile() != null && !toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        // An existing target is kept when rewrite is false; otherwise it is deleted before
        // copying.
        if (toFile.exists()) {
            if (!rewrite) {
                return;
            }
            toFile.delete();
        }
        try {
            InputStream in = new FileInputStream(fromFile);
            OutputStream out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件，目录则连同其中的内容一起删除
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are removed first because File.delete fails on a directory that still has
        // entries; listFiles returns null on an I/O error, and then the delete is still tried.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 读取本地图片，失败返回 null
     */
    public static Bitmap getLoacalBitmap(String url) {
        try {
            FileInputStream fis = new FileInputStream(url);
            // decodeStream returns null for data that isn't an image, so a null result means
            // either a read error or content that can't be decoded.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存图片到手机相册目录，成功返回 true
     */
    public static boolean saveFile(Bitmap bm) {
        if (bm == null) {
            return false;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name is the current time in milliseconds, so saves at different moments don't
            // overwrite each other.
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // 通知相册刷新
            MediaScannerConnection.scanFile(MyApplication.getMyContext(),
                    new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            // scanFile works asynchronously, so true means the file was written, not that the
            // gallery has indexed it yet.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 申请读写存储权限
     */
    public static void getReadFilePermission(Activity activity) {
        // Asks for both permissions when either one is missing, and does nothing when both are
        // granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_READ_FILE);
        }
    }

    /**
     * 没有拍照权限时申请并返回 true，已有权限返回 false
     */
    public static boolean getTakePhotoPermission(Activity activity) {
        // A true result means a request is in flight, and the caller should wait for
        // onRequestPermissionsResult with REQUEST_TAKE_PHOTO.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_TAKE_PHOTO);
            return true;
        }
        return false;
    }

    /**
     * Uri 转文件路径
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String data = null;
        // A Uri without a scheme is treated as a plain file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // content Uris are resolved through the DATA column; any other scheme, an empty result
            // or a missing column leaves data null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    public static int getResourceColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * 设备唯一标识，同一台设备每次相同
     */
    public static String getUUID() {
        Context context = MyApplication.getMyContext();
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // "" + null gives the text "null", so a null device id still adds text; if the call
            // throws, deviceId stays "".
            deviceId = "" + tm.getDeviceId();
        } catch (Exception e) {
            // 新系统不允许普通应用读取设备号
        }
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes hashes the text with MD5 into a version 3 UUID, so the same device id
        // and Android id always give the same string.
        return UUID.nameUUIDFromBytes((deviceId + androidId).getBytes()).toString();
    }

    /**
     * 还原 htmlspecialchars 转义的字符
     */
    public static String htmlspecialcharsDecode(String str) {
        if (str == null) {
            // Returns "" rather than null, so callers can use the result directly.
            return "";
        }
        // &amp; is decoded last, so double-escaped text is unescaped only one level: "&amp;lt;"
        // becomes "&lt;", not "<". Both the &#039; and &#39; forms of the apostrophe are handled.
        return str.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /**
     * 还原正文内容中转义的 html 字符
     */
    public static String changeHtmlSpecialcharsDecode(String content) {
        return htmlspecialcharsDecode(content);
    }

    /**
     * 光标移到文字末尾
     */
    public static void setTextLast(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * 登录失效(401)时清除登录信息并打开登录页
     */
    public static void reLoginWxbAccount(final Activity activity, int errcode) {
        if (errcode != 401) {
            return;
        }
        // The login is cleared even when no activity is given.
        WxbHttpComponent.getInstance().setLoginInfo(new JSONObject());
        if (activity == null) {
            return;
        }
        // Posted to the main looper so callers on worker threads can use this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
        });
    }

    /**
     * 打开公众号授权二维码页面
     */
    public static void toAccountAuthorQrcode(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, AuthorQrcodeActivity.class));
    }
}
