/*
 * Lets the user edit the HTML body of one locally stored article, identified by newsId and
 * articleId from the launching intent. On creation it reads the incoming JSON from shared
 * preferences. It checks the local database for a stored draft of the same article and, if that
 * draft differs, asks which one to load. A Timer and main-thread Handler copy the editor HTML into
 * that database row every 30 seconds. Pressing "完成" rewrites or re-uploads each http image source
 * on a worker thread, posts the updated JSON on EventBus and returns RESULT_OK. Back checks the
 * editor against the loaded text.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.LocalMaterialArticle;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.entity.MaterialArticles;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.RichEditor;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地编辑图文正文
 */
public class LocalNewsEditArticleContentActivity extends ContentEditorActivity {
    private static final int menuItemIDForSave = Menu.FIRST + 9;
    /**
     * Holds the JSON read from preferences in onCreate; finishContent writes the edited body into
     * its "content" key and posts the whole object.
     */
    private JSONObject parameters = new JSONObject();

    /**
     * Launching intent, kept so finishContent can return it with its original extras as the
     * result.
     */
    private Intent it;
    /**
     * Shared-preferences key under which the incoming article JSON is stored; onCreate reads it
     * and then removes it.
     */
    public String SAVE_CONTENT = "SAVE_CONTENT";
    /**
     * Together these select the draft row (news_id, file_id) in the local article table; both stay
     * 0 when the intent lacks "newsId".
     */
    private int newsId, articleId;
    private NewsArticle newsArticle;
    public static String VEDIO_PIC = "<img data-s=\"300,640\" data-type=\"jpeg\" src=\"http://a0.att.hudong.com/62/59/01300542679117141301591516236.png\" data-ratio=\"0.50\" data-w=\"\">";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
        it = getIntent();
        Bundle bundle = it.getExtras();
        if (SPUtils.contains(LocalNewsEditArticleContentActivity.this, SAVE_CONTENT)) {
            try {
                // The saved parameters are read once and then removed, so a later launch does not
                // reuse them. When absent, contents stays "" and parameters stays empty.
                parameters = new JSONObject((String) SPUtils.get(LocalNewsEditArticleContentActivity.this, SAVE_CONTENT, ""));
                contents = parameters.getString("content");
                SPUtils.remove(LocalNewsEditArticleContentActivity.this, SAVE_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the presence of "newsId" is checked; "articleId" is read on the assumption that
        // both are sent together.
        if (bundle.containsKey("newsId")) {
            newsId = bundle.getInt("newsId");
            articleId = bundle.getInt("articleId");
        }
        // Must run after newsId and articleId are set, because showHtml uses them to look up the
        // stored draft.
        showHtml(contents);
        //每隔30s自动保存一次
        timer.schedule(task, 30 * 1000, 30 * 1000);
    }


    /**
     * Rewrites the size parameters of the first iframe only, e.g.
     * "...width=500&amp;height=375&amp;auto=0" becomes "...width=450&amp;height=300&amp;auto=0".
     */
    private String changeVedioSize(String mcontents) {
        if (mcontents.contains("video_iframe")) {
            // Takes the text from the first "<iframe" up to, but not including, "</iframe>";
            // indexOf returns -1 if a tag is absent, so substring would throw.
            String vedios = mcontents.substring(mcontents.indexOf("<iframe"), mcontents.indexOf("</iframe>"));
            String vedio = vedios.substring(vedios.indexOf("src="));
            if (vedio.contains("width") && vedio.contains("height") && vedio.contains("auto")) {
                // The width segment runs from "width=" up to "height", so it includes the
                // separating "&amp;" that the replacement also supplies.
                String width = vedio.substring(vedio.indexOf("width="), vedio.indexOf("height"));
                String height = vedio.substring(vedio.indexOf("height="), vedio.indexOf("auto"));
                String vedio_cont = vedios.replace(width, "width=450&amp;").replace(height, "height=300&amp;");
                mcontents = mcontents.replace(vedios, vedio_cont);
            }
        } else if (mcontents.contains("iframe")) {
            String vedios = mcontents.substring(mcontents.indexOf("<iframe"), mcontents.indexOf("</iframe>"));
            String vedio = vedios.substring(vedios.indexOf("src="));
            if (vedio.contains("width") && vedio.contains("width") && vedio.contains("width")) {
                String width = vedio.substring(vedio.indexOf("width="), vedio.indexOf("height"));
                String height = vedio.substring(vedio.indexOf("height="), vedio.indexOf("auto"));
                String vedio_cont = vedios.replace(width, "width=450&amp;").replace(height, "height=300&amp;");
                mcontents = mcontents.replace(vedios, vedio_cont);
            }
        }
        return mcontents;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Page name for analytics; it must match the onPageEnd call in onPause so the time spent
        // is paired.
        MobclickAgent.onPageStart("LocalEdit2Page");
        MobclickAgent.onResume(this);        //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LocalEdit2Page");
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, menuItemIDForSave, 0, "完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // 保存正文
            case menuItemIDForSave:
                try {
                    // The stored draft is first set to returnVedio applied to an empty string, and
                    // then the full save reads the editor HTML asynchronously.
                    saveContentDB("");
                    saveContent();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage() != null ? e.getMessage() : "系统错误", Toast.LENGTH_SHORT).show();
                }
                break;
            // 返回
            case android.R.id.home:
                try {
                    // contents is the text loaded at startup, so any difference in the editor
                    // counts as unsaved work.
                    if (!contents.equals(mEditor.getHtml())) {
                        dialog();
                        // Returning false here skips the superclass handling while the
                        // confirmation dialog is open.
                        return false;
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage() != null ? e.getMessage() : "系统错误", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Confirmation dialog shown on back or home when the editor differs from the loaded text;
        // only the positive button finishes the activity.
        builder.setMessage("正文内容编辑后未保存，确认退出吗？" + "?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage() != null ? e.getMessage() : "系统错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 保存正文
     */
    public void saveContent() throws SQLException, JSONException {
        // The HTML arrives in a callback rather than as a return value, so the save continues
        // inside exec. An empty result after returnVedio only shows a toast and leaves the
        // activity open.
        mEditor.execGetHtml(new RichEditor.Callback() {
            @Override
            public void exec(String cont) {
                String mcontents = returnVedio(cont);
                if (!"".equals(mcontents)) {
                    // Passing null means replaceImg receives no loading dialog.
                    changeErrorImage(mcontents, null);
                } else {
                    ToastUtils.showToast(LocalNewsEditArticleContentActivity.this, "正文内容不能为空");
                }
            }
        });
    }

    private void finishContent(String cont) {
        try {
            // The JSON from onCreate is updated in place and posted on EventBus; the result
            // intent carries the extras it came with and, when set, the link.
            parameters.put("content", cont);
            Bundle bundle = it.getExtras();
            // The link is added only when non-empty; all other extras from the original intent are
            // returned unchanged.
            if (!"".equals(articleLink)) {
                bundle.putString("articleLink", articleLink);
            }
            // Listeners receive the updated JSON before the activity sets its result and finishes.
            EventBus.getDefault().post(new MaterialArticles(parameters.toString()));
            it.putExtras(bundle);
            setResult(RESULT_OK, it);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
     * looper. This lets the timer thread reach the editor safely, since it cannot touch the editor
     * itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 每隔30s 自动保存
                try {
                    mEditor.execGetHtml(new RichEditor.Callback() {
                        @Override
                        public void exec(String html) {
                            saveContentDB(html);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * First fires 30 s after onCreate and then every 30 s until onDestroy cancels it. Each tick
     * only sends message 1 to handler.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * 图片错误替换
     */
    private void changeErrorImage(String content, LoadingDialog loadingDialog) {
        //判断是否有图片
        // 图片替换
        final String[] srcs = content.split("src=");
        if (srcs.length > 1) {
            //判断图片的地址
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String cont = content;
                    for (int i = 1; i < srcs.length; i++) {
                        String src[] = srcs[i].split("\"");
                        if (src.length > 1) {
                            String src_ = src[1];
                            if (src_.startsWith("http")) {
                                // Runs on this worker thread because replaceImg may download and
                                // upload files. Replacing with "" removes that URL from the
                                // content.
                                String html = replaceImg(src_, loadingDialog);
                                cont = cont.replace(src_, html);
                            }
                        }
                        int finalI = i;
                        final String finalCont = cont;
                        // Each iteration posts a delayed main-thread task, but only the one for
                        // the last index calls finishContent. With three pieces, i=2 finishes with
                        // the content after all replacements.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (finalI == srcs.length - 1) {
                                    finishContent(finalCont);
                                }
                            }
                        }, 200);

                    }
                }
            }).start();
        } else {
            // With no "src=" at all, the content is finished immediately on the current thread.
            finishContent(content);
        }
    }

    /**
     * 替换图片地址
     */
    private String replaceImg(final String src, LoadingDialog loadingDialog) {
        String newStr = src;
        // The first three branches need no network: matching URLs are kept or have their host
        // rewritten by plain string replacement.
        if (src.contains("https://mmbiz.qlogo.cn/mmbiz") || src.contains("http://mmbiz.qpic.cn/mmbiz") || src.contains("https://v.qq.com")) {
            // 这些地址保持不变
        } else if (src.contains("mmbiz-qpic-cn.weituibao.com")) {
            newStr = src.replace("mmbiz-qpic-cn.weituibao.com", "mmbiz.qpic.cn");
        } else if (src.contains("mmsns-qpic-cn.weituibao.com")) {
            newStr = src.replace("mmsns-qpic-cn.weituibao.com", "mmsns.qpic.cn");
        } else if (src.contains(".jpeg") || src.contains(".jpg") || src.contains(".png") || src.contains(".gif") || src.contains("http://open.weixin.qq.com/qr/code/") || src.contains("weituibao.com/mmbiz")) {
            try {
                // The file gets a millisecond timestamp name and ".gif" only if the URL mentions
                // ".gif"; every other format is saved as ".jpg".
                String end = ".jpg";
                if (src.contains(".gif")) {
                    end = ".gif";
                }
                File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + end);
                Boolean res = WxbHttpComponent.saveWxbRemoteFile(src, file);
                if (!res) {
                    // Toasts are posted to the main looper because this method runs on the worker
                    // thread started by changeErrorImage.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(LocalNewsEditArticleContentActivity.this, "模板图片保存失败,已去除该图片");
                        }
                    });
                    newStr = "";
                } else {
                    // 获取下载的图片存储路径
                    String coverPath = file.getAbsolutePath();
                    ToolUtil.compressBitmap(coverPath, 0.9f, 0.9f, 5000);
                    CurAccount account = WebchatComponent.getCurrentAccountInfo();
                    JSONObject uploadRes = WxbHttpComponent.getInstance().uploadCoverPic(coverPath, account.getAuth_id());
                    // Starts at -1 so a response without "errcode" counts as a failure and the
                    // image is removed.
                    int retCode = -1;
                    if (uploadRes.has("errcode"))
                        retCode = uploadRes.getInt("errcode");
                    String retMsg = "";
                    if (uploadRes.has("msg"))
                        retMsg = uploadRes.getString("msg");
                    if (retCode != 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(LocalNewsEditArticleContentActivity.this, "模板图片保存失败,已去除该图片");
                            }
                        });
                        newStr = "";
                    } else {
                        newStr = uploadRes.getJSONObject("data").getString("url");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newStr;
    }


    /**
     * 获取已保存正文
     */
    private void showHtml(final String content) {
        try {
            // The early return leaves the editor empty when the database cannot be opened.
            SQLiteDatabase db = DBHelper.getHelper(getApplicationContext()).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }
            try {
                db.beginTransaction();
                // 查询已保存的正文
                LocalMaterialArticle article = DBHelper.getHelper(MyApplication.getMyContext()).getLocalMaterialArticleDao().queryBuilder().where().eq("news_id", newsId).and().eq("file_id", articleId).queryForFirst();
                if (article != null) {
                    if (article.getContent()!=null&&!"".equals(article.getContent())) {
                        // The user is asked only when a non-empty stored draft differs from the
                        // incoming content; otherwise the incoming content is shown directly.
                        if (!content.equals(article.getContent())) {
                            showDialog(article.getContent(), content);
                        } else {
                            contents = changeVedio(contents);
                            // Each display path runs changeVedio and turns "data-src" attributes
                            // into "src" so the editor shows the images.
                            mEditor.setHtml(contents.replace("data-src", "src"));
                        }
                    } else {
                        contents = changeVedio(contents);
                        mEditor.setHtml(contents.replace("data-src", "src"));
                    }
                } else {
                    contents = changeVedio(contents);
                    mEditor.setHtml(contents.replace("data-src", "src"));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(final String dbContent, final String content) {
        // Uses the framework AlertDialog, unlike dialog(), which uses the support version.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LocalNewsEditArticleContentActivity.this);
        builder.setMessage("是否使用之前未保存的编辑内容？");
        builder.setTitle("提示");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // "是" loads the stored draft into the editor, but contents is not changed, so the
                // back check will still see a difference.
                String dbcontent = changeVedio(dbContent);
                mEditor.setHtml(dbcontent.replace("data-src", "src"));
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String acontent=changeVedio(content);
                mEditor.setHtml(acontent.replace("data-src", "src"));
            }
        });
        builder.create().show();
    }


    /**
     * 保存正文
     */
    private void saveContentDB(String content) {
        try {
            String mcontents = returnVedio(content);
            //更新内容
            LocalMaterialArticle article = DBHelper.getHelper(MyApplication.getMyContext()).getLocalMaterialArticleDao().queryBuilder().where().eq("news_id", newsId).and().eq("file_id", articleId).queryForFirst();
            if (article != null) {
                article.setContent(mcontents);
                DBHelper.getHelper(MyApplication.getMyContext()).getLocalMaterialArticleDao().createOrUpdate(article);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check means a held back key triggers the check only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            try {
                if (!contents.equals(mEditor.getHtml())) {
                    dialog();
                } else {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true consumes the back key in both branches, so the default finish never
            // runs here.
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops new autosave ticks after the editor has been destroyed.
        mEditor.destroy();
        timer.cancel();
        super.onDestroy();
    }



}
