/*
 * Edits one news material article's metadata (title, author, digest, source URL, cover image and
 * show-cover flag) and posts it to the server, keeping local drafts in a database table keyed by
 * media_id and thumb_media_id. onCreate builds the views, setView wires the listeners and loads
 * the article JSON from shared preferences, and showView either offers a stored draft or fills the
 * form from that JSON. The article JSONObject is the shared state: getData copies the form into
 * it, grabArticle fills it from a fetched article, EventBus events replace it, and the save menu
 * item sends a trimmed copy of it. A timer writes the form to the draft table every 30 seconds
 * until onDestroy cancels it.
 */
package com.solvevex.certified.activity.material_activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.MaterialArticle;
import com.solvevex.certified.entity.MaterialArticles;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class WechatMaterialAddActivity extends AppCompatActivity {
    private ImageView btnMetaEditGrab;
    private EditText etMetaEditTitle;
    private EditText etMetaEditAuthor;
    private EditText etMetaEditSummary;
    private EditText etMetaEditUrl;
    private EditText etMetaEditArticleUrl;
    private ImageView ivMedaEditCover;
    private TextView tvMedaEditCoverPath;
    private TextView tvMedaEditCdnUrl;
    private SwitchCompat swMetaEditShowCover;
    private TextView tvTabContent;
    private Bitmap newCoverBitmap;
    /**
     * 1 means the article was handed over in shared preferences and is parsed from there in
     * setView; any other value starts with an empty JSONObject. The content screen's result can
     * also reset it.
     */
    private int type;
    private String coverPicPath;
    private JSONObject article;
    /**
     * The starting intent, kept so it can be handed back with RESULT_OK after a successful save.
     */
    private Intent it;
    /**
     * Index sent to the content screen and to updateNewsMaterialAction. It comes from the
     * "position" extra (-1 when absent) and is replaced by the content screen's result.
     */
    private int position = 0;
    private String content = null;
    /**
     * Stays "" unless the starting intent carries both media_id and thumb_media_id. While it is
     * empty, autosave writes nothing and the content screen receives no ids.
     */
    private String media_id = "";
    private String thumb_media_id = "";
    /**
     * Set to true only when a fansorder URL is grabbed and the starting intent has an isMedia
     * extra; grabbing any other URL sets it back to false. It decides whether a successful save
     * closes the screen.
     */
    private boolean isMediaFans=false;
    /**
     * The handler is built while the activity is constructed on the main thread, so it is bound to
     * the main looper. Timer messages are therefore handled where saveCurrentArticle can safely
     * read the EditText and switch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                try {
                    saveCurrentArticle(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
    Timer timer = new Timer();
    /**
     * Timer runs this on its own background thread, so the task only posts message 1 and leaves
     * the draft write to the main-thread handler.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        // The keyboard stays hidden when the screen opens, even though the first field is an
        // EditText.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        // The order matters. initView must come first because the later steps look up views.
        // setView loads type and article before showView reads article to fill the form or save
        // the first draft.
        initView();
        setView();
        showView();
        // Registration comes after the views and article are ready and is paired with unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
        // The first autosave runs 30000 ms after creation, and later ones follow every 30000 ms.
        timer.schedule(task, 30000, 30000);
    }


    private void setView() {
        etMetaEditSummary.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The limit is only a warning and the text is not cut. Once the digest reaches 120
                // characters, including exactly 120, every further change shows the toast again.
                if (WechatMaterialAddActivity.this.etMetaEditSummary.getText().length() >= 120) {
                    ToastUtils.showToast(WechatMaterialAddActivity.this, "摘要文字不超过120个字符");
                }
            }
        });
        etMetaEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The title follows the same warning-only rule: from 64 characters on, every
                // change shows the toast.
                if (WechatMaterialAddActivity.this.etMetaEditTitle.getText().length() >= 64) {
                    ToastUtils.showToast(WechatMaterialAddActivity.this, "标题文字不超过64个字符");
                }
            }
        });

        btnMetaEditGrab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An analytics event is logged before the fetch starts, even when the URL field is
                // empty.
                MobclickAgent.onEvent(WechatMaterialAddActivity.this, "GrabArticle");
                grabArticle();
            }
        });
        tvTabContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is copied into article first, so the JSON handed to the content screen
                // carries the current, unsaved edits.
                getData();
                Intent it = new Intent(WechatMaterialAddActivity.this, WechatMaterialContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", type);
                bundle.putInt("position", position);
                // The article reaches the content screen through shared preferences under
                // SAVE_CONTENT, not the Bundle. The content screen reads and removes that key when
                // it starts, so each saved value is consumed once.
                SPUtils.put(WechatMaterialAddActivity.this, MyApplication.SAVE_CONTENT, WechatMaterialAddActivity.this.article.toString());
                // The ids are forwarded only when editing existing material, that is, when
                // showView found both extras.
                if (!"".equals(media_id)) {
                    bundle.putString("media_id", media_id);
                    bundle.putString("thumb_media_id", thumb_media_id);
                }
                it.putExtras(bundle);
                // Request code 0 is handled by case 0 in onActivityResult.
                startActivityForResult(it, 0);
            }
        });

        ivMedaEditCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When external storage is not writable, only a permission request is made and the
                // picker does not open. The user has to tap the cover again.
                if (!Environment.getExternalStorageDirectory().canWrite()) {
                    ToolUtil.getReadFilePermission(WechatMaterialAddActivity.this);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 10 is handled by case 10 in onActivityResult.
                        startActivityForResult(intent, 10);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WechatMaterialAddActivity.this, "error",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Without extras, type falls back to 0, which starts an empty article.
        it = getIntent();
        Bundle bundle = it.getExtras();
        if (bundle != null) {
            type = bundle.getInt("type", 0);
        }else{
            type = 0;
        }
        // The key is read and removed whatever the type, so a value left by an earlier screen is
        // used at most once.
        String articlesStr=(String)SPUtils.get(WechatMaterialAddActivity.this,MyApplication.SAVE_CONTENT,"");
        SPUtils.remove(WechatMaterialAddActivity.this,MyApplication.SAVE_CONTENT);
        try {
            // Without a "position" extra the value is -1.
            position = it.getIntExtra("position", -1);
            // type can only be 1 when the bundle exists, because a missing bundle forces 0, so
            // bundle.getString is reached with a bundle. The thumb_media_id extra overrides
            // whatever the stored JSON held.
            if (type == 1) {
                article = new JSONObject(articlesStr);
                article.put("thumb_media_id", bundle.getString("thumb_media_id"));
            } else {
                article = new JSONObject();
            }
        } catch (Exception e) {
        }
    }

    private void initView() {
        // The layout must be set before any findViewById call, or every lookup returns null.
        setContentView(R.layout.activity_news_meta_edit);
        tvTabContent = (TextView) findViewById(R.id.tv_tab_content);
        etMetaEditArticleUrl = (EditText) findViewById(R.id.et_meta_edit_article_url);
        btnMetaEditGrab = (ImageView) findViewById(R.id.btn_meta_edit_grab);
        etMetaEditTitle = (EditText) findViewById(R.id.et_meta_edit_title);
        etMetaEditAuthor = (EditText) findViewById(R.id.et_meta_edit_author);
        etMetaEditSummary = (EditText) findViewById(R.id.et_meta_edit_summary);
        etMetaEditUrl = (EditText) findViewById(R.id.et_meta_edit_url);
        ivMedaEditCover = (ImageView) findViewById(R.id.iv_meda_edit_cover);
        tvMedaEditCoverPath = (TextView) findViewById(R.id.tv_meda_edit_cover_path);
        tvMedaEditCdnUrl = (TextView) findViewById(R.id.tv_meda_edit_cdn_url);
        swMetaEditShowCover = (SwitchCompat) findViewById(R.id.sw_meta_edit_showcover);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds the article from the visible fields without touching content, thumb_media_id or
     * thumb_url. Any JSON error is swallowed, leaving whatever keys were already written.
     */
    protected void getData() {
        try {
            String title = etMetaEditTitle.getText().toString().trim();
            String author = etMetaEditAuthor.getText().toString().trim();
            String summary = etMetaEditSummary.getText().toString().trim();
            String coverPath = tvMedaEditCoverPath.getText().toString().trim();
            String cdnUrl = tvMedaEditCdnUrl.getText().toString().trim();
            // The switch becomes 1 or 0, the numeric form the server field and the draft row use.
            int isShowCoverPic = 1;
            if (!swMetaEditShowCover.isChecked())
                isShowCoverPic = 0;
            String sourceUrl = etMetaEditUrl.getText().toString().trim();
            article.put("title", title);
            article.put("author", author);
            article.put("digest", summary);
            article.put("show_cover_pic", isShowCoverPic);//switch开启的状态
            article.put("content_source_url", sourceUrl);
            // coverPath and cdnUrl are working keys read by the save path. The object sent to the
            // server copies only its own fields and leaves these two out.
            article.put("coverPath", coverPath);
            if (!cdnUrl.equals("") && !cdnUrl.contains("?wx_fmt=jpeg"))
                article.put("cdnUrl", cdnUrl + "?wx_fmt=jpeg");
            else
                article.put("cdnUrl", cdnUrl);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the autosave timer; the matching unregister balances the register in onCreate.
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 10 is matched in onOptionsItemSelected. It is unrelated to the image picker's
        // request code 10.
        menu.add(Menu.NONE, 10, Menu.NONE, "保存")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LoadingDialog dialog;
        switch (item.getItemId()) {
            case 10:
                // The dialog is shown on the main thread before the worker starts. Each failure
                // path posts hideIndicator, but a successful save that finishes the screen does
                // not.
                dialog = new LoadingDialog(this);
                dialog.showIndicator("正在保存");
                // Network uploads and database work run on a new thread, and every UI change from
                // it is posted to the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getData();
                            // getData has already trimmed the title, so a title of only spaces
                            // counts as empty and stops the save.
                            if (article.getString("title").trim().equals("")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        dialog.hideIndicator();
                                        ToastUtils.showToast(WechatMaterialAddActivity.this, "标题不能为空");
                                    }
                                });
                                return;
                            }
                            CurAccount account = WebchatComponent.getCurrentAccountInfo();
                            // When storage is not writable the worker only asks for permission and
                            // ends; the cover is neither downloaded nor uploaded.
                            if (!Environment.getExternalStorageDirectory().canWrite()) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        dialog.hideIndicator();
                                        ToolUtil.getReadFilePermission(WechatMaterialAddActivity.this);
                                    }
                                });
                            } else {
                                String coverPath = article.getString("coverPath");
                                String cdnUrl = article.getString("cdnUrl");
                                // A new cover upload happens only when a local path or remote URL
                                // is set. Otherwise the save relies on a thumb_media_id already in
                                // article, for example one from the extras when type is 1.
                                if (!coverPath.equals("") || !cdnUrl.equals("")) {
                                    if (!cdnUrl.equals("")) {
                                        // The remote cover is downloaded to a timestamped jpg
                                        // because uploadCoverPic takes a local path. When both
                                        // sources are set, the remote URL wins over coverPath.
                                        File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                                        Boolean res = WxbHttpComponent.saveRemoteFile(cdnUrl, file);
                                        if (!res) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    dialog.hideIndicator();
                                                    ToastUtils.showToast(WechatMaterialAddActivity.this, "保存图片失败");
                                                }
                                            });
                                        }
                                        // The path of the download target replaces coverPath, so
                                        // the upload below reads the downloaded file.
                                        coverPath = file.getAbsolutePath();
                                    }
                                    JSONObject uploadCoverPic = WxbHttpComponent.getInstance().uploadCoverPic(coverPath, account.getAuth_id());
                                    // ret starts at -1, so a response without errcode counts as a
                                    // failure.
                                    int ret = -1;
                                    if (uploadCoverPic.has("errcode"))
                                        ret = uploadCoverPic.getInt("errcode");
                                    String errmsg = "";
                                    if (uploadCoverPic.has("msg"))
                                        errmsg = uploadCoverPic.getString("msg");
                                    if (ret != 0) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                dialog.hideIndicator();
                                                ToastUtils.showToast(WechatMaterialAddActivity.this, "上传失败");
                                            }
                                        });
                                    }
                                    // The new media id from data.media_id becomes thumb_media_id.
                                    // If the response has no data object, the JSONException goes
                                    // to the outer catch, which only hides the indicator.
                                    article.put("thumb_media_id", uploadCoverPic.getJSONObject("data").getString("media_id"));
                                    article.put("cdn_url", uploadCoverPic.getJSONObject("data").getString("url"));
                                }

                                if (!article.has("thumb_media_id") || article.getString("thumb_media_id").equals("")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            dialog.hideIndicator();
                                            ToastUtils.showToast(WechatMaterialAddActivity.this, "封面不能为空");
                                        }
                                    });
                                    return;
                                }
                                // Only these seven fields are sent. content is read with
                                // getString, so an article without content throws, and the outer
                                // catch hides the indicator without any message.
                                JSONObject data = new JSONObject();
                                data.put("title", article.get("title"));
                                data.put("author", article.get("author"));
                                data.put("digest", article.getString("digest"));
                                data.put("show_cover_pic", article.getString("show_cover_pic"));
                                data.put("content_source_url", article.getString("content_source_url"));
                                data.put("thumb_media_id", article.getString("thumb_media_id"));
                                data.put("content", article.getString("content"));
                                // Any errcode other than 0 ends the save with the server's msg, or
                                // a generic failure text when msg is absent.
                                JSONObject result = WxbHttpComponent.getInstance().updateNewsMaterialAction(account.getAuth_id(), media_id, position, data.toString());
                                if (result.getInt("errcode") != 0) {
                                    String errmsg = "保存失败.";
                                    if (result.has("msg"))
                                        errmsg = result.getString("msg");
                                    // This one server message about an invalid media id is shown
                                    // as a request to upload the cover again.
                                    if ("不合法的媒体文件id".equals(errmsg))
                                        errmsg = "请重新上传封面";
                                    final String finalMsg = errmsg;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            dialog.hideIndicator();
                                            ToastUtils.showToast(WechatMaterialAddActivity.this, finalMsg);
                                        }
                                    });
                                    return;
                                }
                                // Every local draft row matching this media_id and thumb_media_id
                                // is removed once the server has taken the save, so a failed save
                                // keeps the draft. queryForFirst repeats until it returns null, so
                                // duplicate rows go too.
                                if(!"".equals(media_id)){
                                    MaterialArticle newsArticle = DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().queryBuilder().where()
                                            .eq("app_id", media_id)
                                            .and().eq("file_id", thumb_media_id).queryForFirst();
                                    while (newsArticle != null) {
                                        DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().delete(newsArticle);
                                        newsArticle = DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().queryBuilder().where()
                                                .eq("app_id", media_id)
                                                .and().eq("file_id", thumb_media_id).queryForFirst();
                                    }
                                }
                                // For fans-order articles opened with the isMedia extra, the
                                // screen stays open and media_id is emptied, as for a new article.
                                // Otherwise the starting intent is returned with RESULT_OK.
                                if(!isMediaFans) {
                                    // The untouched starting intent is returned, so the caller
                                    // gets back the extras it sent.
                                    setResult(RESULT_OK, it);
                                    finish();
                                }else{
                                    // Clearing media_id stops later autosaves, since
                                    // saveCurrentArticle writes nothing while it is empty, and the
                                    // next save passes "".
                                    media_id="";
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            dialog.hideIndicator();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            if (e.getMessage() != null)
                                e.getMessage();
                            // Any exception from the network, JSON or database work ends the same
                            // way: the indicator is hidden and no toast explains why.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    dialog.hideIndicator();
                                }
                            });
                        }
                    }
                }).start();
                break;
            // The up button leaves without saving, and drafts written by the timer stay in the
            // table.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void grabArticle() {
        // The dialog is created here but first shown by changeErrorImage, after the fetch has
        // succeeded.
        final LoadingDialog dialog = new LoadingDialog(this);
        final String articleUrl = etMetaEditArticleUrl.getText().toString().trim();
        // An empty URL does nothing at all and shows no message.
        if (!articleUrl.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getArticleInfo is requested for every URL, but its body is only parsed
                        // in the non-fansorder branch.
                        Response response = WxbHttpComponent.getArticleInfo(articleUrl);
                        JSONObject jsonObject;
                        // Fansorder links are fetched through getArticleByUrl instead of the plain
                        // response body. Without an isMedia extra, isMediaFans keeps its previous
                        // value.
                        if(articleUrl.contains("/fansorder/getarticle")) {
                            if(getIntent().hasExtra("isMedia")){
                                isMediaFans=true;
                            }
                            jsonObject = WxbHttpComponent.getInstance().getArticleByUrl(articleUrl);
                        }else {
                            isMediaFans = false;
                            jsonObject = new JSONObject(response.body().string());
                        }
                        // A nonzero base_resp.ret, or a missing base_resp, throws. The outer catch
                        // swallows it, so the form stays unchanged and no message appears.
                        if (jsonObject.getJSONObject("base_resp").getInt("ret") != 0)
                            throw new JSONException("获取文章信息失败");
                        // All view and article updates happen on the main thread. The worker
                        // thread only fetches the JSON.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    etMetaEditTitle.setText(jsonObject.has("title") ? jsonObject.getString("title") : "");
                                    etMetaEditAuthor.setText(jsonObject.has("author") ? jsonObject.getString("author") : "");
                                    etMetaEditSummary.setText(jsonObject.has("desc") ? jsonObject.getString("desc") : "");
                                    // Clearing the local cover path and coverPicPath makes the
                                    // grabbed remote cover replace any picked image for both save
                                    // and autosave.
                                    tvMedaEditCoverPath.setText("");
                                    tvMedaEditCdnUrl.setText(jsonObject.has("cdn_url") ? jsonObject.getString("cdn_url") : "");
                                    coverPicPath = "";
                                    String source = jsonObject.has("source_url") ? jsonObject.getString("source_url") : "";
                                    // Source URLs containing "#wechat_redirect" are dropped and
                                    // the field is left empty.
                                    if(source.contains("#wechat_redirect")){
                                        etMetaEditUrl.setText("");
                                    }else
                                        etMetaEditUrl.setText(source);
                                    // cdn_url is read here without a has check, so a response
                                    // without it throws. The catch below then leaves the switch,
                                    // content and draft steps undone.
                                    WebchatComponent.displayImage(WechatMaterialAddActivity.this, ivMedaEditCover, jsonObject.getString("cdn_url"), R.mipmap.loading, R.mipmap.article_default);
                                    if (jsonObject.getInt("show_cover_pic") > 0)
                                        swMetaEditShowCover.setChecked(true);
                                    else
                                        swMetaEditShowCover.setChecked(false);

                                    // The fields were just filled, so getData now writes the
                                    // grabbed values into article, including the cdnUrl with its
                                    // suffix.
                                    getData();
                                    article.put("thumb_url", jsonObject.has("cdn_url") ? jsonObject.getString("cdn_url") : "");
                                    article.put("file_id", "");
                                    // The body is taken from content first, then content_noencode,
                                    // and otherwise "".
                                    if(jsonObject.has("content"))
                                        content = jsonObject.getString("content");
                                    else
                                        content = jsonObject.has("content_noencode") ? jsonObject.getString("content_noencode") : "";
                                    // Only the first voice element is cut: the text runs from the
                                    // first "<mpvoice" up to the first "</mpvoice>", and the
                                    // closing tag is added back. For example, "a<mpvoice
                                    // x>y</mpvoice>b" becomes "ab". The toast appears whenever
                                    // voice_encode_fileid occurs, even if no tag is found.
                                    if(content.contains("voice_encode_fileid")){
                                        if(content.contains("<mpvoice") && content.contains("</mpvoice>")){
                                            String temp=content.substring(content.indexOf("<mpvoice"),content.indexOf("</mpvoice>"))+"</mpvoice>";
                                            content=content.replace(temp,"");
                                        }
                                        ToastUtils.showToast(WechatMaterialAddActivity.this,"文章中语音素材已被过滤删除");
                                    }
                                    // HTML special characters are decoded before the body is
                                    // stored, so image src values contain plain quotes for
                                    // changeErrorImage to split on.
                                    article.put("content", ToolUtil.changeHtmlSpecialcharsDecode(content));
                                    // changeErrorImage returns as soon as its thread starts.
                                    // saveCurrentArticle therefore stores the body before the
                                    // image URLs are rewritten, and a later timer run picks up the
                                    // rewritten content.
                                    changeErrorImage(article, dialog);
                                    saveCurrentArticle(1);
                                } catch (JSONException e) {

                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    /**
     * Rewrites each http image URL in article's content through replaceImg on a background thread
     * and writes the result back into article. It keeps the indicator up until the last src is
     * handled.
     */
    private void changeErrorImage(JSONObject article, final LoadingDialog dialog) {
        try{
            dialog.showIndicator("正在导入...");
            final String content=article.getString("content");
            final String[] srcs=content.split("src=");
            if(srcs.length>1){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String cont=content;
                        // Images are handled one at a time, and each replaceImg call may block on
                        // a download and an upload.
                        for(int i=1;i<srcs.length;i++) {
                            String[] split=srcs[i].split("\"");
                            if(split.length>1) {
                                String src = split[1];
                                if (src.startsWith("http")) {
                                    String key = replaceImg(src, dialog);
                                    // String.replace changes every occurrence, so an image used
                                    // twice is handled once per src element and replaced
                                    // everywhere.
                                    cont = cont.replace(src, key);
                                }
                            }
                            final int finalI = i;
                            // One delayed hide is posted for each src, but only the one for the
                            // last index hides the indicator, 200 ms after it is posted.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    if(finalI==srcs.length-1)//处理到最后一张图片时hide
                                        dialog.hideIndicator();
                                }
                            },200);
                        }
                        try {
                            // The result is written from the worker thread into the same article
                            // object that the main thread and timer also read and write.
                            article.put("content",cont);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }else{
                // Content without any "src=" closes the indicator at once.
                if(dialog!=null)
                    dialog.hideIndicator();
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the URL to put in place of src. Hosts on the first list are returned unchanged, two
     * mirror hosts are rewritten to the matching qpic hosts, and image-like URLs are downloaded
     * and re-uploaded. Any other URL, or any failure, returns src unchanged.
     */
    private String replaceImg(String src, LoadingDialog dialog) {
        String newStr = src;
        if (src.contains("https://mmbiz.qlogo.cn/mmbiz") || src.contains("http://mmbiz.qpic.cn/mmbiz") || src.contains("https://v.qq.com"))//mmbiz图片，无需处理
            return newStr;
        else if (src.contains("mmbiz-qpic-cn.weituibao.com"))
            newStr = src.replace("mmbiz-qpic-cn.weituibao.com", "mmbiz.qpic.cn");
        else if (src.contains("mmsns-qpic-cn.weituibao.com"))
            newStr = src.replace("mmsns-qpic-cn.weituibao.com", "mmsns.qpic.cn");
        else if (src.contains(".jpeg") || src.contains(".jpg") || src.contains(".png") || src.contains(".gif") || src.contains("http://open.weixin.qq.com/qr/code/") || src.contains("weituibao.com/mmbiz")) {
            // The download, compression and upload all sit in one try, so every exception falls
            // through to return the original src.
            try {
                // The file gets a ".gif" extension when the URL mentions .gif and ".jpg"
                // otherwise.
                String last=".jpg";//默认.jpg
                if(src.contains(".gif"))
                    last=".gif";
                File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + last);
                Boolean res = WxbHttpComponent.saveWxbRemoteFile(src, file);
                // A failed download hides the indicator early and leaves newStr as src.
                if (!res) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if(dialog!=null)
                                dialog.hideIndicator();
                        }
                    });
                } else {
                    String coverPath = file.getAbsolutePath();
                    ToolUtil.compressBitmap(coverPath, 0.9f, 0.9f, 5000);
                    // Body images go through the same cover-upload call, and the returned data.url
                    // replaces the original link.
                    CurAccount account = WebchatComponent.getCurrentAccountInfo();
                    JSONObject uploadCoverPic = WxbHttpComponent.getInstance().uploadCoverPic(coverPath, account.getAuth_id());
                    int ret = -1;
                    if (uploadCoverPic.has("errcode"))
                        ret = uploadCoverPic.getInt("errcode");
                    String errmsg = "";
                    if (uploadCoverPic.has("msg"))
                        errmsg = uploadCoverPic.getString("msg");
                    // A nonzero errcode becomes an exception so the catch returns src unchanged.
                    if (ret != 0) {
                        throw new Exception("上传失败" + errmsg);
                    }
                    newStr= uploadCoverPic.getJSONObject("data").getString("url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newStr;
    }

    /**
     * Counts non-overlapping occurrences of key by jumping past each match. For "aaaa" and "aa",
     * matches are found at 0 and 2, so the result is 2.
     */
    public static int countLength(String str, String key) {
        int count=0;
        int index=0;
        while((index=str.indexOf(key,index))!=-1){
            index=index+key.length();
            count++;
        }
        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // The content screen's result updates type and position for the next round
                        // trip.
                        Bundle bundle = data.getExtras();
                        type = bundle.getInt("type", 0);
                        position = bundle.getInt("position", 0);
                        // A link returned by the content screen replaces the source URL field.
                        if (bundle.containsKey("articleLink")) {
                            etMetaEditUrl.setText(bundle.getString("articleLink"));
                        }
                    } catch (Exception e) {
                    }
                    break;
                // The picked image is copied into the app directory as a timestamped jpg before
                // use, so the cover never points at the original file. One without a file path is
                // not taken.
                case 10:
                    try {
                        Uri originalUri = data.getData();
                        String path = uri2filePath(originalUri); //格式化path
                        if (TextUtils.isEmpty(path)) //没有本地路径的图片取不到，封面不变
                            break;
                        // The picked file is copied and replaced in place by
                        // ToolUtil.copyfile(..., true) before any compression.
                        File toFile = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                        ToolUtil.copyfile(new File(path), toFile, true);
                        // The threshold is 512000 + 500 = 512500 bytes. A 600000-byte copy is
                        // compressed, while a 500000-byte one is used as is.
                        if (toFile.length() > 512000 + 500)//>512kb
                            ToolUtil.compressBitmap(toFile.getAbsolutePath(), 0.5f, 0.5f, 500);
                        tvMedaEditCoverPath.setText(toFile.getAbsolutePath());
                        // Clearing the remote URL makes the save upload this local file instead of
                        // downloading the earlier remote cover.
                        tvMedaEditCdnUrl.setText("");
                        coverPicPath = toFile.getAbsolutePath();
                        // Keeping the bitmap lets setNetData show it in preference to thumb_url.
                        newCoverBitmap = ToolUtil.getLoacalBitmap(coverPicPath);
                        ivMedaEditCover.setImageBitmap(newCoverBitmap);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onEventMainThread(MaterialArticles event) {
        try {
            article = new JSONObject(event.getMaterial());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a picked image to its file path through MediaStore's DATA column. It returns ""
     * when the media-document lookup finds no row.
     */
    public String uri2filePath(Uri uri) {
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The media provider's document id has the form "kind:number", e.g. "image:42" gives
            // "42", which is looked up by _ID in MediaStore. With no matching row the path stays "".
            // Other providers' ids (a download's "42") are no MediaStore _ID: they are queried below.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
                    new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            // A content URI that is not a media-provider document is queried directly for its DATA
            // column.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null,
                    null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    private void showView() {
        Intent intent=getIntent();
        // Both extras are needed. With only one of them, the screen behaves as for a new article.
        if(intent.hasExtra("media_id") && intent.hasExtra("thumb_media_id")){
            media_id=getIntent().getStringExtra("media_id");
            thumb_media_id=getIntent().getStringExtra("thumb_media_id");
            // The draft lookup and the first-draft insert run inside one transaction on the
            // helper's writable database.
            SQLiteDatabase sqLiteDatabase = DBHelper.getHelper(this).getWritableDatabase();
            if (sqLiteDatabase.isOpen()) {
                try {
                    sqLiteDatabase.beginTransaction();
                    MaterialArticle weixinArticle = DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().queryBuilder().where().
                            eq("app_id",media_id).
                            and().eq("file_id",thumb_media_id).
                            queryForFirst();
                    // When a draft exists, the dialog is shown and the user's choice is applied
                    // later, after this method has returned.
                    if(weixinArticle != null){
                        showDialog(weixinArticle);
                    } else{
                        // When no draft exists, the incoming article is stored as the first draft
                        // before the form is filled from it.
                        saveArticle(media_id,thumb_media_id);
                        setNetData();
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
        }else{
            // Without ids, the form is filled only from the article loaded by setView.
            setNetData();
        }
    }

    /**
     * Fills the form from the article JSON and leaves any field whose key is missing as it is.
     */
    private void setNetData() {
        try {
            if(article.has("title")){
                etMetaEditTitle.setText(article.getString("title"));
            }
            if(article.has("author")){
                etMetaEditAuthor.setText(article.getString("author"));
            }
            if(article.has("digest")){
                etMetaEditSummary.setText(article.getString("digest"));
            }
            // A bitmap picked on this screen takes precedence over the article's remote thumb_url.
            if(newCoverBitmap!=null)
                ivMedaEditCover.setImageBitmap(newCoverBitmap);
            else if(article.has("thumb_url") && !"".equals(article.getString("thumb_url"))){
                WebchatComponent.displayImage(this,ivMedaEditCover,article.getString("thumb_url"),R.mipmap.loading,R.mipmap.article_default);
            }
            // The switch is only ever turned on here. A 0 or missing value leaves its current
            // state.
            if(article.has("show_cover_pic") && article.getInt("show_cover_pic")!=0){
                swMetaEditShowCover.setChecked(true);
            }
            // content_source_url fills the field only while it is empty, so a link set earlier is
            // kept.
            if (article.has("content_source_url") && "".equals(etMetaEditUrl.getText().toString())) {
                etMetaEditUrl.setText(article.getString("content_source_url"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 用数据库中保存的文章内容填充界面。
     */
    private void setDBData(MaterialArticle article){
        // When both a local cover and a remote URL are stored, the remote one wins because its
        // block runs second and clears the local path.
        try{
            etMetaEditTitle .setText(article.getTitle());
            etMetaEditAuthor .setText(article.getAuthor());
            etMetaEditSummary.setText(article.getDigest());
            String coverImagePath = article.getCoverImage();
            if(coverImagePath!=null && !"".equals(coverImagePath)){
                tvMedaEditCdnUrl .setText("");//设置上传封面地址为空
                tvMedaEditCoverPath .setText(coverImagePath);//设置上传封面地址
                ivMedaEditCover .setImageBitmap(ToolUtil.getLoacalBitmap(coverImagePath));//显示封面
            }
            if (article.getCdnUrl()!=null && !"".equals(article.getCdnUrl())){
                tvMedaEditCdnUrl .setText(article.getCdnUrl());//显示封面的网络地址
                tvMedaEditCoverPath .setText("");//设置上传封面地址为空
                WebchatComponent.displayImage(this,ivMedaEditCover,article.getCdnUrl(),R.mipmap.loading,R.mipmap.article_default);//显示封面
            }
            if(article.getShowCoverpic() != 0){
                swMetaEditShowCover .setChecked(true);
            }else{
                swMetaEditShowCover .setChecked(false);
            }
            etMetaEditUrl.setText(article.getSourceUrl());
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 保存文章内容
     */
    private void saveArticle(String media_id,String fileId) {
        try {

            // Reads the shared article directly, so the draft holds whatever setView or EventBus
            // last placed there.
            JSONObject parameters=article;
            MaterialArticle newsArticle = new MaterialArticle();
            if(parameters.has("title"))
                newsArticle.setTitle(parameters.getString("title"));
            if(parameters.has("author"))
                newsArticle.setAuthor(parameters.getString("author"));
            if(parameters.has("content")){
                newsArticle.setContent(parameters.getString("content"));
            }
            if(parameters.has("digest")) {
                newsArticle.setDigest(parameters.getString("digest"));

            }
            if(parameters.has("thumb_url")){
                newsArticle.setCdnUrl(parameters.getString("thumb_url"));
                // The cover URL field is also set, so autosave keeps the remote cover in later
                // draft writes.
                tvMedaEditCdnUrl .setText(parameters.getString("thumb_url"));
            }
            if(parameters.has("show_cover_pic"))
                newsArticle.setShowCoverpic(Integer.valueOf(parameters.getString("show_cover_pic")));
            if(parameters.has("content_source_url"))
                newsArticle.setSourceUrl(parameters.getString("content_source_url"));
            newsArticle.setNewsId(media_id);
            newsArticle.setfileId(fileId);
            // createOrUpdate inserts a new row or updates an existing one, depending on whether
            // the row's id already exists.
            DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().createOrUpdate(newsArticle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提示是否使用未保存的文章内容
     */
    private void showDialog(final MaterialArticle weixinArticle) {
        // The dialog is modal in appearance only; showView's transaction has already ended before
        // the user picks.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否使用之前未保存的文章内容？");
        builder.setTitle("提示");
        builder.setPositiveButton("是",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setDBData(weixinArticle);
                    }
                });
        builder.setNegativeButton("否",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setNetData();
                    }
                });
        builder.create().show();
    }

    /**
     * Writes the current form over the draft row for media_id and thumb_media_id. It runs every 30
     * seconds from the timer, with tag 0, and once after a grab, with tag 1.
     */
    private void saveCurrentArticle(int tag) {
        try {
            // Nothing is written while media_id is empty, which covers new articles and fans-order
            // saves.
            if(!"".equals(media_id)){
                MaterialArticle newsArticle = DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().queryBuilder().where().
                        eq("app_id",media_id).
                        and().eq("file_id",thumb_media_id).
                        queryForFirst();
                // A new row is only built when the title field is non-empty.
                if(newsArticle == null && !"".equals(etMetaEditTitle.getText().toString())){
                    newsArticle = new MaterialArticle();
                    newsArticle.setNewsId(media_id);
                    newsArticle.setfileId(thumb_media_id);
                }
                newsArticle.setTitle(etMetaEditTitle.getText().toString());
                newsArticle.setAuthor(etMetaEditAuthor.getText().toString());
                newsArticle.setDigest(etMetaEditSummary.getText().toString());
                // A cover picked or set on this screen replaces the stored local cover path.
                if(coverPicPath!=null && !"".equals(coverPicPath)){
                    newsArticle.setCoverImage(coverPicPath);
                }else if("".equals(newsArticle.getCoverImage())){
                    newsArticle.setCoverImage("");
                }
                // The remote cover URL is saved trimmed, or as "" when the field is empty, so
                // clearing it also clears it in the draft.
                if (!"".equals(tvMedaEditCdnUrl.getText().toString())){
                    newsArticle.setCdnUrl(tvMedaEditCdnUrl.getText().toString().trim());
                }else{
                    newsArticle.setCdnUrl("");
                }
                if (swMetaEditShowCover.isChecked()){
                    newsArticle.setShowCoverpic(1);
                }else{
                    newsArticle.setShowCoverpic(0);
                }
                JSONObject parameters=article;
                // Content is only overwritten when article holds a non-empty body, so an empty
                // article never wipes a stored draft's content.
                if (parameters.has("content")&&!"".equals(parameters.getString("content"))){
                    newsArticle.setContent(parameters.getString("content"));
                }
                // The source URL is always taken from the field, even when it is empty.
                newsArticle.setSourceUrl(etMetaEditUrl.getText().toString());
                DBHelper.getHelper(MyApplication.getMyContext()).getMaterialArticleDao().createOrUpdate(newsArticle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
