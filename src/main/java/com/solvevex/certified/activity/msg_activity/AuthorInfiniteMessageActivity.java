/*
 * Lets the user pick recipients and one kind of content, then mass-sends that content through
 * WxbHttpComponent. Recipients come back from SelectAuthorFansActivity into ids, isAll and
 * active_count. Content is one of four kinds: a gallery image, a camera photo, an image-text
 * material or plain text. Each is picked in a child activity whose result lands in
 * onActivityResult, keyed by request code, and is stored in localPic, appId/mpNews or tvContent.
 * The options-menu item calls sendMessageFans, which uses currentType to choose one of the three
 * send methods. Each send method handles the server's JSON reply in a callback and posts its
 * dialog and toast updates to the main looper.
 */
package com.solvevex.certified.activity.msg_activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.TimerAuthorMaterialActivity;
import com.solvevex.certified.activity.othactivity.PictureActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.FaceConversionUtil;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：无限回复
 */
public class AuthorInfiniteMessageActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Registered for the "SELECT_SEND_MATERIAL" action in onCreate and unregistered in onDestroy,
     * so the two calls must stay paired across the activity's lifetime.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Resolved in onCreate; its Wx_origin_id goes into every send call and its auth_id into the
     * material picker, so no click handler may run before onCreate assigns it.
     */
    private CurAccount account;
    //发送的方式
    private int currentType = 4;

    /**
     * The four send-type icons act as a single-choice group: chageChooseColor resets all four to
     * their normal image and highlights one. ivContent previews the picked image and opens it full
     * screen when tapped.
     */
    private ImageView ivPic;
    private ImageView ivPhoto;
    private ImageView ivText;
    private ImageView ivMaterial;
    private ImageView ivContent;
    /**
     * tvFans shows the recipient count once the fans picker returns; tvContent holds the text that
     * sendMessage sends and that the text editor is pre-filled with.
     */
    private TextView tvFans;
    private TextView tvContent;

    /**
     * These four codes serve both as request codes for startActivityForResult and as values of
     * currentType. currentType starts at 4, which matches none of them, so sendMessageFans reaches
     * its "choose content" toast until a content button is pressed.
     */
    private static final int PICTURE = 0;
    private static final int PHOTH = 1;
    private static final int IMAGETEXT = 2;
    private static final int TEXT = 3;

    /**
     * MediaStore row created just before the camera starts; the camera writes into it through
     * EXTRA_OUTPUT, and the PHOTH result resolves it to a file path, so it must survive until that
     * result arrives.
     */
    private Uri imageFilePath;
    /**
     * File path of the image to send, set by both the PICTURE and PHOTH results; the empty string
     * means no image was picked, which sendPic checks.
     */
    private String localPic = "";
    private String sendText = "";

    /**
     * Slot views for up to eight articles of the chosen material; index i in lLayout, lTvTitle and
     * lIvCoverImage refers to the same slot.
     */
    private ScrollView svImgText;
    public List<RelativeLayout> lLayout = new ArrayList<RelativeLayout>();
    public List<TextView> lTvTitle = new ArrayList<TextView>();
    public List<ImageView> lIvCoverImage = new ArrayList<ImageView>();
    /**
     * Has only seven entries, one per gap between the eight slots, so slot i's divider exists only
     * for i below 7.
     */
    public List<ImageView> lIvDivider = new ArrayList<ImageView>();
    /**
     * Open ids of the chosen fans as returned by the fans picker; they are passed back when the
     * picker is reopened so the selection is kept, and sendMessageFans refuses to send while the
     * list is empty.
     */
    private ArrayList<String> ids = new ArrayList<>();
    /**
     * The divider table has seven ids against eight in the other tables; initScrollView and
     * setImgTextView depend on that count.
     */
    private int[] iDividerRID = new int[]{R.id.send_history_divider_1, R.id.send_history_divider_2, R.id.send_history_divider_3,
            R.id.send_history_divider_4, R.id.send_history_divider_5, R.id.send_history_divider_6, R.id.send_history_divider_7};
    private int[] iLayoutRID = new int[]{R.id.send_history_layout_1, R.id.send_history_layout_2, R.id.send_history_layout_3,
            R.id.send_history_layout_4, R.id.send_history_layout_5, R.id.send_history_layout_6, R.id.send_history_layout_7, R.id.send_history_layout_8};
    private int[] iTitleRID = new int[]{R.id.send_history_title_1, R.id.send_history_title_2, R.id.send_history_title_3,
            R.id.send_history_title_4, R.id.send_history_title_5, R.id.send_history_title_6, R.id.send_history_title_7, R.id.send_history_title_8};
    private int[] iCoverImageRID = new int[]{R.id.send_history_cover_image_1, R.id.send_history_cover_image_2, R.id.send_history_cover_image_3,
            R.id.send_history_cover_image_4, R.id.send_history_cover_image_5, R.id.send_history_cover_image_6, R.id.send_history_cover_image_7, R.id.send_history_cover_image_8};
    /**
     * appId and mpNews come back from the material picker; mpNews is a JSON array string that
     * setImgTextView renders and sendImageText sends unchanged.
     */
    private String appId = "";
    private String mpNews = "";
    private String auth_id = "";
    /**
     * Set when the fans picker returns "chooseAll"; each send method turns it into all_flag 1,
     * otherwise 0. active_count only feeds the fans label.
     */
    boolean isAll = false;
    private int active_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow; onOptionsItemSelected handles the resulting android.R.id.home by
        // finishing.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // On Lollipop and later, elevation is set to zero so the action bar casts no shadow over
        // the coloured system bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bar != null) {
            bar.setElevation(0f);
        }
        MyApplication.initSystemBar(this, R.color.gobal_color);
        // The layout must be set before initView, because every findViewById in initView and
        // initScrollView reads from it.
        setContentView(R.layout.activity_infinite_message);
        initView();
        account = WebchatComponent.getCurrentAccountInfo();
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SELECT_SEND_MATERIAL");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void initView() {
        // Reopens the fans picker with the current selection: chooseAll=1 when all fans are
        // chosen, otherwise the ids list when it is non-empty. Request code 10 routes the answer
        // to the recipient branch of onActivityResult.
        findViewById(R.id.ll_infinite_message_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthorInfiniteMessageActivity.this, SelectAuthorFansActivity.class);
                if (isAll) {
                    intent.putExtra("chooseAll", 1);
                } else {
                    if (ids.size() > 0) {
                        intent.putStringArrayListExtra("send_ids", ids);
                    }
                }
                startActivityForResult(intent, 10);
            }
        });
        ivPic = (ImageView) findViewById(R.id.iv_send_picture);
        ivPhoto = (ImageView) findViewById(R.id.iv_send_photo);
        ivText = (ImageView) findViewById(R.id.iv_send_text);
        ivMaterial = (ImageView) findViewById(R.id.iv_send_material);
        ivContent = (ImageView) findViewById(R.id.iv_send_content);
        tvFans = (TextView) findViewById(R.id.tv_infinite_message_fans);
        tvContent = (TextView) findViewById(R.id.tv_send_content);
        // Must run before any click or material result, since onClick and setImgTextView use
        // svImgText and the slot lists it fills.
        initScrollView();
        ivPic.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        ivMaterial.setOnClickListener(this);
        ivText.setOnClickListener(this);
        ivContent.setOnClickListener(this);
    }

    private void initScrollView() {
        svImgText = (ScrollView) findViewById(R.id.sv_send_imgtext);
        // Walks the eight slots in order so list index equals slot number; the i != 7 check skips
        // the divider for the last slot, whose table has no eighth entry.
        for (int i = 0; i < 8; i++) {
            lLayout.add((RelativeLayout) findViewById(iLayoutRID[i]));
            lTvTitle.add((TextView) findViewById(iTitleRID[i]));
            lIvCoverImage.add((ImageView) findViewById(iCoverImageRID[i]));
            if (i != 7) {
                lIvDivider.add((ImageView) findViewById(iDividerRID[i]));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each content button switches currentType and the preview visibility only when the type
        // changes, but always opens its picker, so tapping the same button again re-picks the
        // content.
        switch (v.getId()) {
            case R.id.iv_send_picture: {
                if (currentType != PICTURE) {
                    currentType = PICTURE;
                    chageChooseColor(PICTURE);
                    ivContent.setVisibility(View.VISIBLE);
                    tvContent.setVisibility(View.GONE);
                    svImgText.setVisibility(View.GONE);
                }
                // If external storage can't be written, ToolUtil.getReadFilePermission is called
                // and the picker is not opened, so the user has to tap again.
                final File sd = Environment.getExternalStorageDirectory();
                if (!sd.canWrite()) {
                    ToolUtil.getReadFilePermission(this);
                    break;
                }
                try {
                    // Asks any app that handles ACTION_GET_CONTENT for an image; the result comes
                    // back under request code PICTURE (0).
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                            null);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICTURE);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.iv_send_photo: {
                if (currentType != PHOTH) {
                    currentType = PHOTH;
                    chageChooseColor(PHOTH);
                    ivContent.setVisibility(View.VISIBLE);
                    tvContent.setVisibility(View.GONE);
                    svImgText.setVisibility(View.GONE);
                }
                File sdCard = Environment.getExternalStorageDirectory();
                if (!sdCard.canWrite()) {
                    ToolUtil.getReadFilePermission(this);
                    break;
                }
                try {
                    // The camera is started only when ToolUtil.getTakePhotoPermission returns
                    // false.
                    if (!ToolUtil.getTakePhotoPermission(this)) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        ContentValues values = new ContentValues(3);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "testing");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "this is description");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        // A MediaStore image row is inserted first so the camera has a Uri to
                        // write into; the result intent is not read for the photo, so the Uri is
                        // kept in imageFilePath.
                        imageFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
                        startActivityForResult(intent, PHOTH);
                    }
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.iv_send_material: {
                // Unlike the other branches, this one leaves svImgText as it is; the IMAGETEXT
                // result makes it visible.
                if (currentType != IMAGETEXT) {
                    currentType = IMAGETEXT;
                    chageChooseColor(IMAGETEXT);
                    ivContent.setVisibility(View.GONE);
                    tvContent.setVisibility(View.GONE);
                }
                Intent it = new Intent(this, TimerAuthorMaterialActivity.class);
                Bundle bundle = new Bundle();
                // The picker receives the account's auth_id plus a "chat" marker, and its result
                // carries newAppId and news.
                bundle.putString("auth_id", account.getAuth_id());
                bundle.putString("chat", "chat");
                it.putExtras(bundle);
                startActivityForResult(it, IMAGETEXT);
                break;
            }
            case R.id.iv_send_text: {
                if (currentType != TEXT) {
                    currentType = TEXT;
                    chageChooseColor(TEXT);
                    ivContent.setVisibility(View.GONE);
                    tvContent.setVisibility(View.VISIBLE);
                    svImgText.setVisibility(View.GONE);
                }
                // Opens the text editor pre-filled with the current text, so it can be edited
                // rather than retyped.
                Intent intent = new Intent(this, SendMessageTextActivity.class);
                String content = tvContent.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    intent.putExtra("content", content);
                }
                startActivityForResult(intent, TEXT);
                break;
            }
            case R.id.iv_send_content:
                // Opens the full-screen viewer on localPic without changing currentType or any
                // stored content.
                Intent pictureIntent = new Intent(this, PictureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pic", localPic);
                pictureIntent.putExtras(bundle);
                pictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(pictureIntent);
                break;
        }

    }

    /**
     * Resets all four icons to their normal image, then highlights the one for type; a value
     * outside the four codes leaves all four normal.
     */
    private void chageChooseColor(int type) {
        ivPic.setImageResource(R.mipmap.pic_send_image_nomal);
        ivPhoto.setImageResource(R.mipmap.pic_send_photo_nomal);
        ivMaterial.setImageResource(R.mipmap.pic_send_material_nomal);
        ivText.setImageResource(R.mipmap.pic_send_text_nomal);
        switch (type) {
            case PICTURE:
                ivPic.setImageResource(R.mipmap.pic_send_image_choose);
                break;
            case PHOTH:
                ivPhoto.setImageResource(R.mipmap.pic_send_photo_choose);
                break;
            case IMAGETEXT:
                ivMaterial.setImageResource(R.mipmap.pic_send_material_choose);
                break;
            case TEXT:
                ivText.setImageResource(R.mipmap.pic_send_text_choose);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker leaves the earlier content, type and
        // recipients as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == TEXT) {
                // The returned text is turned into a SpannableString with expression images by
                // FaceConversionUtil; sendMessage later reads it back through toString.
                String text = data.getStringExtra("text");
                SpannableString content = FaceConversionUtil.getInstace().getExpressionString(this, text);
                tvContent.setText(content);
            } else if (requestCode == PICTURE) {//图库
                // Resolves the chosen Uri to a file path and compresses files larger than 512500
                // bytes with ToolUtil.compressBitmap. For example, an 800000-byte file is
                // compressed and a 400000-byte one is kept as is. Any exception is swallowed and
                // path may stay empty; decodeFile then yields null, the preview clears and
                // localPic becomes "", so sendPic shows its "choose a picture" toast.
                String path = "";
                try {
                    Uri originalUri = data.getData();
                    path = uri2filePath(originalUri, this);
                    File file = new File(path);
                    if (file.length() > 512500) {
                        ToolUtil.compressBitmap(path, 0.5f, 0.5f, 500);
                    }
                } catch (Exception e) {
                }
                Bitmap bm = BitmapFactory.decodeFile(path);
                ivContent.setImageBitmap(bm);
                localPic = path;
            } else if (requestCode == PHOTH) {
                // The camera branch only works when external storage is mounted; otherwise it just
                // logs. A photo is always compressed, whatever its size.
                String sdStatus = Environment.getExternalStorageState();
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    Log.v("TestFile",
                            "SD card is not avaiable/writeable right now.");
                } else {
                    String path = ToolUtil.getRealFilePath(getApplicationContext(), imageFilePath);
                    ToolUtil.compressBitmap(path, 0.5f, 0.5f, 500);
                    Bitmap bm = BitmapFactory.decodeFile(path);
                    ivContent.setImageBitmap(bm);
                    localPic = path;

                }
            } else if (requestCode == IMAGETEXT) {
                // Shows the article slots, stores the material's app id and news JSON for
                // sendImageText, and renders the news into the slots.
                svImgText.setVisibility(View.VISIBLE);
                appId = data.getStringExtra("newAppId");
                mpNews = data.getStringExtra("news");
                setImgTextView(mpNews);
            } else if (requestCode == 10) {
                // The returned list replaces ids. When chooseAll is present the label shows
                // active_count, otherwise the list size; for example, three returned ids give
                // "3个粉丝".
                ids = new ArrayList<>();
                ids = data.getStringArrayListExtra("ids");
                if (data.hasExtra("chooseAll")) {
                    active_count = data.getIntExtra("active_count", 0);
                    isAll = true;
                    tvFans.setText(active_count + "个粉丝");
                } else {
                    isAll = false;
                    tvFans.setText(ids.size() + "个粉丝");
                }
                tvFans.setVisibility(View.VISIBLE);

            }
        }
    }

    //为获取到的图文设置相应的控件的信息
    private void setImgTextView(String news) {
        // Renders the news JSON array into the eight slots. Each item below the array length sets
        // its slot's title (empty when "title" is absent), shows the slot and loads "thumb_url"
        // with a large placeholder for slot 0. Slots past the end are cleared and hidden, and
        // items beyond eight are ignored. With three items, slots 0–2 show, slot 2's divider hides
        // as the last item, and slots 3–7 hide. A JSONException, for example a missing thumb_url,
        // is caught and printed and ends the loop early.
        try {
            if (!"".equals(news)) {
                JSONArray sendHistoryItem = new JSONArray(news);
                for (int i = 0; i < 8; i++) {
                    if (i < sendHistoryItem.length()) {
                        JSONObject history_item = sendHistoryItem.getJSONObject(i);
                        lTvTitle.get(i).setText(history_item.has("title") ? history_item.getString("title") : "");
                        ImageView ivCoverImage = lIvCoverImage.get(i);
                        lLayout.get(i).setVisibility(View.VISIBLE);
                        // Slot 7 has no divider, so the size check keeps the lookup inside the
                        // seven-entry list.
                        if (i < lIvDivider.size()) {
                            lIvDivider.get(i).setVisibility(i == sendHistoryItem.length() - 1 ? View.GONE : View.VISIBLE);
                        }
                        WebchatComponent.displayImage(this, ivCoverImage, history_item.getString("thumb_url"),
                                i == 0 ? R.mipmap.article_default_big : R.mipmap.article_default, R.mipmap.article_default);
                    } else {
                        lTvTitle.get(i).setText("");
                        lIvCoverImage.get(i).setImageBitmap(null);
                        lLayout.get(i).setVisibility(View.GONE);
                        if (i != 7) {
                            lIvDivider.get(i).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a picked content Uri into a readable file path. Media-document Uris on KitKat and
     * later are looked up in MediaStore by the id after ':', for example "image:42" gives id "42".
     * Other Uris are asked for their DATA column directly. When neither yields a path, the stream
     * is copied into MyApplication.appFileDir under a millisecond-timestamp .jpg name and that
     * copy's path is returned. IOException from the copy propagates to the caller.
     */
    public static String uri2filePath(Uri uri, Activity activity) throws IOException {
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(activity, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // 使用':'分割
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            // where id=?
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = activity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
                    new String[]{id}, null);
            // The DATA column index is read from the cursor, and the path is set only when
            // moveToFirst finds a row; otherwise path stays empty and the copy fallback runs.
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            // Any other content Uri: its DATA column is read directly, when it has one.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(uri, projection,
                    null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider may have no DATA column, in which case getColumnIndex returns -1 and
                // the path stays empty for the copy fallback below.
                if (column_index > -1 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
                cursor.close();
            }
        }
        // 文件管理器、下载等提供的图片没有本地路径时，复制到应用目录再发送
        if (TextUtils.isEmpty(path)) {
            File toFile = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports end of stream with -1.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            path = toFile.getAbsolutePath();
        }
        return path;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single "群发" (mass send) item is always shown; its id is 10, but
        // onOptionsItemSelected only checks for android.R.id.home, so any other item sends.
        menu.add(Menu.NONE, 10, Menu.NONE, "群发").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // Home finishes the activity; any other item calls sendMessageFans and then returns the
        // superclass's answer.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            //发送
            sendMessageFans();
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void sendMessageFans() {
        // Recipients are checked before content. The dispatch follows currentType, and the two
        // picture types log their analytics events before the upload starts.
        if (ids.size() > 0) {
            switch (currentType) {
                case PICTURE:
                    MobclickAgent.onEvent(this, "InfiniteReply_Pic1Succeed");
                    sendPic(localPic);
                    break;
                case PHOTH:
                    MobclickAgent.onEvent(this, "InfiniteReply_Pic2Succeed");
                    sendPic(localPic);
                    break;
                case IMAGETEXT:
                    sendImageText(appId, mpNews);
                    break;
                case TEXT:
                    sendMessage();
                    break;
                default:
                    Toast.makeText(this, "请选择要群发的内容", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请选择要群发的粉丝", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends the picked image with a loading dialog on a new worker thread. The reply's "errcode" 0
     * clears tvContent and shows a success toast; any other code shows the reply's "msg", or an
     * empty toast when it is absent. The UI work is posted to the main looper so the dialog and
     * views are touched on the UI thread whatever thread runs the callback.
     */
    public void sendPic(final String path) {
        if (!"".equals(path)) {
            final LoadingDialog dialog = new LoadingDialog(this);
            dialog.showIndicator("正在发送...");
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        //openIds, WX_ORIGIN_ID, path, flag, callback
                        int all_flag = 0;
                        // all_flag is 1 when all fans were chosen and 0 otherwise, and it goes to
                        // the server alongside ids.
                        if (isAll) {
                            all_flag = 1;
                        }
                        // Reads the localPic field, which is the value sendMessageFans passes in
                        // as path.
                        WxbHttpComponent.getInstance().sendMediaMsgAction(ids, account.getWx_origin_id(), localPic,
                                all_flag, new WxbHttpComponent.HttpCallback() {
                                    @Override
                                    public void exec(Response response) {
                                        String bodyString = null;
                                        try {
                                            bodyString = response.body().string();
                                            JSONObject bodyJson = new JSONObject(bodyString);
                                            final int ret = bodyJson.getInt("errcode");
                                            String msg = "";
                                            if (bodyJson.has("msg")) {
                                                msg = bodyJson.getString("msg");
                                            }
                                            final String s = msg;
                                            if (ret == 0) {
                                                //成功
                                                //发送handler 并更新界面
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvContent.setText("");
                                                        dialog.hideIndicator();
                                                        Toast.makeText(MyApplication.getMyContext(),
                                                                "发送成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.hideIndicator();
                                                        Toast.makeText(MyApplication.getMyContext(),
                                                                s, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            Toast.makeText(getApplicationContext(), "请选择要发送的图片", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * 群发图文消息
     */
    public void sendImageText(final String app_id, final String mpNews) {
        // Needs both the material's app id and its news JSON; unlike sendPic, it calls
        // sendMpnewsMsgAction directly on the calling thread. On success only the dialog is
        // hidden; the chosen material stays selected.
        if (!"".equals(app_id) && !mpNews.equals("")) {
            final LoadingDialog dialog = new LoadingDialog(this);
            dialog.showIndicator("正在发送...");
            //openids app_id wx_origin_id mpNews flag
            tvFans.getText().toString();
            int all_flag = 0;
            if (isAll) {
                all_flag = 1;
            }

            WxbHttpComponent.getInstance().sendMpnewsMsgAction(ids,
                    account.getWx_origin_id(), app_id, mpNews, all_flag,
                    new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) {
                            try {
                                String bodyString = response.body().string();
                                JSONObject bodyJson = new JSONObject(bodyString);
                                final int ret = bodyJson.getInt("errcode");
                                String msg = "";
                                if (bodyJson.has("msg")) {
                                    msg = bodyJson.getString("msg");
                                }
                                final String s = msg;
                                if (ret == 0) {
                                    //成功
                                    //发送handler 并更新界面
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                            Toast.makeText(MyApplication.getMyContext(),
                                                    "发送成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    //失败
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                            Toast.makeText(MyApplication.getMyContext(),
                                                    s, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), "请选择要发送的图文", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 群发文本消息
     */
    public void sendMessage() {
        // toString drops the expression spans, so the plain text is what gets sent. An empty
        // editor shows a toast instead of sending, and success clears tvContent, which also
        // empties the text editor's next pre-fill.
        final String content = tvContent.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            final LoadingDialog dialog = new LoadingDialog(this);
            dialog.showIndicator("正在发送...");
            try {
                int all_flag = 0;
                tvFans.getText().toString();
                if (isAll) {
                    all_flag = 1;
                }
                WxbHttpComponent.getInstance().sendTextMsgAction(ids, account.getWx_origin_id(), content, all_flag,
                        new WxbHttpComponent.HttpCallback() {
                            @Override
                            public void exec(Response response) {
                                String bodyString = null;
                                try {
                                    bodyString = response.body().string();
                                    JSONObject bodyJson = new JSONObject(bodyString);
                                    final int ret = bodyJson.getInt("errcode");
                                    String msg = "";
                                    if (bodyJson.has("msg")) {
                                        msg = bodyJson.getString("msg");
                                    }
                                    final String s = msg;
                                    if (ret == 0) {
                                        //成功
                                        //发送handler 并更新界面
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvContent.setText("");
                                                dialog.hideIndicator();
                                                Toast.makeText(MyApplication.getMyContext(),
                                                        "发送成功", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        //失败
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.hideIndicator();
                                                Toast.makeText(MyApplication.getMyContext(),
                                                        s, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "请添加要发送的文本", Toast.LENGTH_LONG).show();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page tracking is paired across onResume and onPause, so each start has its end
        // when the activity leaves the foreground.
        MobclickAgent.onPageStart("InfiniteReplyPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("InfiniteReplyPage");
        MobclickAgent.onPause(this);
    }

}
