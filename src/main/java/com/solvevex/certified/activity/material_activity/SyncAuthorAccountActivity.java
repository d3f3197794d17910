/*
 * Lets the user push one locally stored news item to chosen verified WeChat accounts. onCreate
 * loads the item's News from the intent and its articles from the database, and every onResume
 * reloads the account list from the server into accountList and a fresh adapter. The sync menu
 * item maps the adapter's checked positions to account maps and hands them to a background thread.
 * That thread calls createNews once per account, which uploads each cover, writes article relation
 * rows, posts the articles and, on success, saves the NewsRelation with status 10. Network
 * callbacks and the thread reach the UI only through runnables posted to the main looper.
 */
package com.solvevex.certified.activity.material_activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.SyncAuthorAccountAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.NewsArticleRelation;
import com.solvevex.certified.db.NewsRelation;
import com.solvevex.certified.entity.LocalMaterialItem;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAuthorAccountActivity extends AppCompatActivity {

    private ListView lv;
    private LinearLayout llTip;
    private ImageView ivTip;
    /**
     * Verified accounts from the latest load, one map per account with keys id, name, wx_alias,
     * wx_origin_id, avatar and biz; the adapter's checkList stores positions in this list, and
     * dealContent also searches it by biz.
     */
    private List<HashMap<String, String>> accountList;
    private SyncAuthorAccountAdapter adapter;
    /**
     * The news item to sync, built in onCreate; it stays null if the article query throws or
     * returns null.
     */
    private LocalMaterialItem data;
    /**
     * Loading dialog of the running sync; the worker thread and every runnable it posts hide or
     * relabel this one instance.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_local_weixin_ads);
        initView();
        // Articles are read by the news row's id, ascending by index, so the LocalMaterialItem
        // holds them in display order; createNews reuses that order as each relation's index.
        try {
            News news = getIntent().getExtras().getParcelable("news");
            List<NewsArticle> list = DBHelper.getHelper(MyApplication.getMyContext())
                    .getNewsArticleDao().queryBuilder()
                    .orderBy("index", true)
                    .where()
                    .eq("news_id", news.get_id())
                    .query();
            if (null != list)
                data = new LocalMaterialItem(news, list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getAddedAccount() {
        // accountList is replaced by an empty list before the request, so until the response
        // arrives a sync request finds no accounts and does nothing.
        accountList = new ArrayList<HashMap<String, String>>();
        final LoadingDialog dialog = new LoadingDialog(SyncAuthorAccountActivity.this);
        dialog.showIndicator("正在加载...");
        try {
            WxbHttpComponent.getInstance().getMpWechatList(new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A reply without errcode is treated as -1; only 0 fills the list.
                        final int ret = jsonObject.has("errcode") ? jsonObject.getInt("errcode") : -1;
                        if (ret == 0) {
                            final JSONArray jaData = jsonObject.getJSONArray("data");
                            // List building and adapter setup run in a runnable posted to the main
                            // looper, since they touch views.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.hideIndicator();
                                    try {
                                        if (null != jaData && jaData.length() > 0) {
                                            for (int i = 0; i < jaData.length(); i++) {
                                                JSONObject ele = jaData.getJSONObject(i);
                                                HashMap<String, String> data = new HashMap<String, String>();
                                                // Entries whose is_verify is missing or not 1 are
                                                // skipped; kept entries get an empty string for any
                                                // missing field.
                                                if (ele.has("is_verify") && ele.getInt("is_verify") == 1) {
                                                    data.put("id", ele.has("id") ? ele.getString("id") : "");
                                                    data.put("name", ele.has("name") ? ele.getString("name") : "");
                                                    data.put("wx_alias", ele.has("wx_alias") ? ele.getString("wx_alias") : "");
                                                    data.put("wx_origin_id", ele.has("wx_origin_id") ? ele.getString("wx_origin_id") : "");
                                                    data.put("avatar", ele.has("avatar") ? ele.getString("avatar") : "");
                                                    data.put("biz", ele.has("biz") ? ele.getString("biz") : "");
                                                    SyncAuthorAccountActivity.this.accountList.add(data);
                                                }
                                            }
                                        }
                                        // Here data is the activity's LocalMaterialItem field,
                                        // since the map of that name exists only inside the loop.
                                        // A new adapter is built on every load, so selections held
                                        // by the previous adapter do not carry over.
                                        adapter = new SyncAuthorAccountAdapter(SyncAuthorAccountActivity.this, accountList, data);
                                        lv.setAdapter(adapter);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.hideIndicator();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hideIndicator();
                                Toast.makeText(SyncAuthorAccountActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        lv = (ListView) findViewById(R.id.lv_weixin_ads);
        llTip = (LinearLayout) findViewById(R.id.ll_local_ads_top);
        ivTip = (ImageView) findViewById(R.id.iv_tell_care);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here refreshes the accounts each time the screen returns to the foreground.
        getAddedAccount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 10, 0, "同步").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Home closes the screen; every other item, including the sync action with id 10, runs
        // syncWeixinAccount and then returns the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                syncWeixinAccount();
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /*
    同步到公众号
     */
    private void syncWeixinAccount() {
        // While accountList is empty, which includes the time before the first load finishes,
        // nothing happens and no message is shown. checkList holds list positions as strings; each
        // is parsed and used to index accountList, so checkList ["2", "0"] yields the accounts at
        // positions 2 then 0, synced in that order.
        if (accountList.size() > 0) {
            if (adapter.checkList.size() > 0) {
                List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < adapter.checkList.size(); i++) {
                    list.add(accountList.get(Integer.parseInt(adapter.checkList.get(i))));
                }
                syncMaterial(data, list);
            } else {
                Toast.makeText(this, "请选择要同步的公众号", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
    同步数据到公众号上
     */
    private void syncMaterial(final LocalMaterialItem data, final List<HashMap<String, String>> accountList) {
        // Inside this method accountList names the chosen-accounts parameter, not the field. One
        // worker thread runs createNews for each chosen account in turn, because each call does
        // blocking network and database work.
        dialog = new LoadingDialog(SyncAuthorAccountActivity.this);
        dialog.showIndicator("正在同步...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < accountList.size(); i++) {
                        // After each account a runnable is posted. A success on the last account
                        // hides the dialog and refreshes the adapter; any other success relabels
                        // the dialog, so three successes show 1/3, then 2/3, then close it. A
                        // false result posts nothing here, since createNews already hid the dialog
                        // and showed its reason, and the loop moves to the next account.
                        final boolean res = createNews(data, accountList.get(i), dialog);
                        final int finalI = i;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (res) {
                                    if (finalI == accountList.size() - 1) {
                                        if (dialog != null) {
                                            try {
                                                dialog.hideIndicator();
                                                if (null != adapter)
                                                    adapter.notifyDataSetChanged();
                                                Toast.makeText(SyncAuthorAccountActivity.this, "同步完成", Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        if (dialog != null)
                                            dialog.indicatorDlg.setText("正在同步（" + (finalI + 1) + "/" + accountList.size() + "）...");
                                    }
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // An exception from createNews, such as a JSON or database error, stops the
                    // remaining accounts and shows its message.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null)
                                dialog.hideIndicator();
                            Toast.makeText(SyncAuthorAccountActivity.this, "同步失败 " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /*
    创建一个素材
    return 上传是否成功
     */
    private boolean createNews(LocalMaterialItem data, HashMap<String, String> account, final LoadingDialog dialog) throws Exception {

        // Builds one upload for a single account from all of the item's articles. The NewsRelation
        // starts with status 0 and is written to the database only when the server accepts the
        // articles.
        boolean ret = true;
        List<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
        //云端通道格式存储图文
        NewsRelation newsRelation = new NewsRelation();
        newsRelation.setOriginId(account.get("wx_origin_id"));
        newsRelation.setNewsId(data.getNews().get_id());
        newsRelation.setStatus(0);
        newsRelation.setCreateTime(System.currentTimeMillis());
        //創建文章關系并上傳封面，組摘要
        for (int i = 0; i < data.getItems().size(); i++) {
            // Each article's cover is uploaded first, because the returned media id must go into
            // that article's parameters as thumb_media_id.
            NewsArticle na = data.getItems().get(i);
            //上传封面
            String thumb_media_id = uploadCoverImage(na, account.get("id"), dialog);
            // A refused cover ends this account's sync; the failure is already shown.
            if (thumb_media_id == null)
                return false;
            // The relation row is saved as soon as its cover uploads and before the articles are
            // sent, so rows for earlier articles remain if a later cover or the final upload
            // fails.
            NewsArticleRelation relation = new NewsArticleRelation();
            relation.setNewsRelationId(newsRelation.get_id());
            relation.setNewsArticleId(na.get_id());
            relation.setCoverImage(na.getCoverImage());
            relation.setIndex(i);
            relation.setCreateTime(System.currentTimeMillis());
            DBHelper.getHelper(MyApplication.getMyContext())
                    .getNewsArticleRelationDao()
                    .createOrUpdate(relation);
            HashMap<String,String> map = buildRequestParamsByNewsArticle(na);
            map.put("thumb_media_id",thumb_media_id);
            articles.add(map);
        }
        //上傳云端通道（素材）
        String result = WxbHttpComponent.getInstance().syncAuthorMaterial(account.get("id"),articles);
        // A null or empty reply counts as a failure, with a toast saying the articles may contain
        // voice.
        if (result == null || "".equals(result)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.hideIndicator();
                    Toast.makeText(SyncAuthorAccountActivity.this, "同步失败(文章中可能包含语音)", Toast.LENGTH_LONG).show();
                }
            });
            ret = false;
        } else {
            JSONObject json = new JSONObject(result);
            // getInt throws if errcode is absent; that JSONException leaves this method and ends
            // the whole loop in syncMaterial.
            int errcode = json.getInt("errcode");
            String msg = "";
            if (json.has("msg"))
                msg = json.getString("msg");
            if (errcode != 0) {
                final String errorMsg = msg;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null)
                            dialog.hideIndicator();
                        Toast.makeText(SyncAuthorAccountActivity.this, "同步失败 " + errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
                ret = false;
            } else {
                // Only an accepted upload saves the NewsRelation, now with status 10 and an update
                // time.
                newsRelation.setStatus(10);
                newsRelation.setUpdateTime(System.currentTimeMillis());
                DBHelper.getHelper(MyApplication.getMyContext())
                        .getNewsRelationDao().createOrUpdate(newsRelation);
                ret = true;
            }
        }
        return ret;
    }

    private HashMap<String, String> buildRequestParamsByNewsArticle(NewsArticle newsArticle) {
        // Content passes through dealContent, show_cover_pic is sent in its string form, and
        // "#wechat_redirect" is cut from the source URL, so "...&scene=1#wechat_redirect" becomes
        // "...&scene=1".
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", newsArticle.getTitle());
        map.put("content", dealContent(newsArticle.getContent()));
        map.put("digest", newsArticle.getDigest());
        map.put("author", newsArticle.getAuthor());
        map.put("show_cover_pic", String.valueOf(newsArticle.getShowCoverpic()));
        map.put("content_source_url",newsArticle.getSourceUrl().replace("#wechat_redirect", ""));
        return map;
    }
    /*
   同步的时候处理内容，不能包含微信图文链接
    */
    private String dealContent(String content) {
        //替换data-src为src
        String cont = content.replace("data-src", "src");
        String biz = "";
        //判断有无微信文章链接
        if (cont.contains("<a href")) {

            // Only the first biz value is read, and only when the content also has an "<a href".
            if (cont.contains("__biz=")) {
                // temp[1] is the text after the first "_biz=". The biz runs up to the next "&amp",
                // so "__biz=ABC&amp;mid=1" gives "ABC".
                String[] temp = cont.split("_biz=");
                String str = temp[1];
                biz = str.substring(0, str.indexOf("&amp"));
            }
        }
        boolean isMine = false;
        // Without a biz the content keeps only the data-src change. Links are kept when the biz
        // matches any loaded account, because this reads the field accountList, not just the
        // chosen accounts.
        if (!"".equals(biz)) {
            for (int i = 0; i < accountList.size(); i++) {
                if (accountList.get(i).get("biz").equals(biz)) {
                    //包含自己的链接
                    isMine = true;
                    break;
                }
            }
            //除去微信公众号文章链接
            if (!isMine) {
                // Link tags go but their text stays. Every "</a>" is deleted, then each piece
                // after a split on "<a" gives its text up to the first ">" as an opening tag to
                // delete. For x<a href="u">y</a>z the piece gives ' href="u"', the tag <a
                // href="u"> is removed, and the result is xyz.
                if (cont.contains("<a href")) {
                    cont = cont.replace("</a>", "");
                    List<String> hrefList = new ArrayList<String>();
                    String[] content_array = cont.split("<a");
                    if (content_array.length > 0) {
                        for (int i = 1; i < content_array.length; i++) {
                            hrefList.add(content_array[i].substring(0, content_array[i].indexOf(">")));
                        }
                    }
                    for (int i = 0; i < hrefList.size(); i++) {
                        cont = cont.replace("<a" + hrefList.get(i) + ">", "");
                    }
                }
            }
        }
        return cont;
    }

    /*
    上传封面图片，返回 mediaId，上传失败时返回 null
     */
    public String uploadCoverImage(NewsArticle newsArticle, String auth_id, final LoadingDialog dialog) throws JSONException, IOException {

        //复制封面到临时文件并压缩
        File toFile = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
        // The cover is copied to a new file in the app directory named by the current time in
        // milliseconds, and compression works on that copy.
        ToolUtil.copyfile(new File(newsArticle.getCoverImage()), toFile, true);
        ToolUtil.compressBitmap(toFile.getAbsolutePath(), 0.8f, 0.8f, 500);

        String pathCompress = toFile.getAbsolutePath();

        JSONObject jsonObject = null;
        try {
            jsonObject = WxbHttpComponent.getInstance().uploadCoverPic(pathCompress, auth_id);
        } catch (Exception e) {
            e.printStackTrace();
            // Shown below as a refused upload, with the exception's message.
            jsonObject = new JSONObject().put("errcode", -1).put("msg", e.getMessage());
        }
        int ret = jsonObject.getInt("errcode");
        String message = "";
        if (jsonObject.has("msg"))
            message = jsonObject.getString("msg");
        // A refused upload hides the sync dialog, shows the server's msg and returns null, which
        // makes createNews stop for this account.
        if (ret != 0) {
            final String msg = message;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.hideIndicator();
                    Toast.makeText(SyncAuthorAccountActivity.this, "上传失败 " + msg, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        // On success the media id is read from data.media_id; a missing field throws JSONException
        // to the caller.
        return jsonObject.getJSONObject("data").getString("media_id");
    }
}
