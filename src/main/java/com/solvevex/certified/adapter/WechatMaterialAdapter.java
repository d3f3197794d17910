/*
 * Shows a list of news materials held in a JSONArray, each row rendering up to eight articles from
 * its content.news_item array with a title, a cover and a tap-through to a web detail page. Each
 * row also has five actions keyed by the row's media_id: edit, download to the local database,
 * preview, mass send and delete. The network actions go through WxbHttpComponent and post their
 * results back to the main thread. The static WechatMaterialActivity.send_tag switches rows into a
 * pick mode that instead returns the tapped row to the calling activity. The owning activity
 * changes rows through the public data methods, and only clear refreshes the list by itself.
 */
package com.solvevex.certified.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.WebActivity;
import com.solvevex.certified.activity.material_activity.PreviewMaterialActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialEditActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.NoLongerRemindDialog;
import com.solvevex.certified.view.dialog.SureDialog;
import com.solvevex.certified.view.dialog.dialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WechatMaterialAdapter extends BaseAdapter {
    /**
     * Backing list with one JSON object per row; clear and JsonArrayRemove replace it wholesale,
     * while addAllData appends to it in place.
     */
    private JSONArray mData;
    private Context mContext;
    /**
     * Read once at construction; it supplies the publisher name for the detail page and the auth
     * id used for deletion.
     */
    private final CurAccount curAccount;
    /**
     * Passed unchanged to the edit screen as the message_tag extra.
     */
    private int message_tag;

    public WechatMaterialAdapter(JSONArray data, Context context, int message_tag) {
        mData = data;
        mContext = context;
        this.message_tag = message_tag;
        this.curAccount = WebchatComponent.getCurrentAccountInfo();
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the list shows no rows instead of failing.
        return mData == null ? 0 : mData.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Any failure yields null instead of throwing: an out-of-range position, an entry that is
        // not an object, or a null array.
        JSONObject object = null;
        try {
            object = mData.getJSONObject(position);
        } catch (Exception e) {
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when JsonArrayRemove drops an earlier row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final JSONObject row = getItem(position);
            ViewHolder viewHolder;
            // Views are inflated and looked up only for a fresh row; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_func_public_material_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.tvButton1 = (TextView) convertView.findViewById(R.id.button_1_public);
                viewHolder.tvButton2 = (TextView) convertView.findViewById(R.id.button_2_public);
                viewHolder.tvButton3 = (TextView) convertView.findViewById(R.id.button_3_public);
                viewHolder.tvButton4 = (TextView) convertView.findViewById(R.id.button_4_public);
                viewHolder.tvButton5 = (TextView) convertView.findViewById(R.id.button_5_public);

                viewHolder.lvItem1 = (LinearLayout) convertView.findViewById(R.id.ll_material_item1_public);
                viewHolder.lvItem2 = (LinearLayout) convertView.findViewById(R.id.ll_material_item2_public);
                viewHolder.lvItem3 = (LinearLayout) convertView.findViewById(R.id.ll_material_item3_public);
                viewHolder.lvItem4 = (LinearLayout) convertView.findViewById(R.id.ll_material_item4_public);
                viewHolder.lvItem5 = (LinearLayout) convertView.findViewById(R.id.ll_material_item5_public);
                viewHolder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_create_time_public);
                viewHolder.lLayoutSend = (LinearLayout) convertView.findViewById(R.id.send_image_text_public);
                viewHolder.lButtonGroup = (LinearLayout) convertView.findViewById(R.id.button_group_public);
                viewHolder.ivSend = (ImageView) convertView.findViewById(R.id.iv_manage_send);

                // The four lists are filled in step, so index i in each of them refers to the same
                // article slot; each resource id array must keep this order and hold at least
                // eight ids.
                for (int i = 0; i < 8; i++) {
                    viewHolder.lLayout.add((RelativeLayout) convertView.findViewById(iLayoutRID[i]));
                    viewHolder.lTvTitle.add((TextView) convertView.findViewById(iTitleRID[i]));
                    viewHolder.lIvCoverImage.add((ImageView) convertView.findViewById(iCoverImageRID[i]));
                    viewHolder.lIvDivider.add((ImageView) convertView.findViewById(iDividerRID[i]));
                }

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);
            // A row without media_id binds an empty id, and that empty id goes into every action
            // tag below.
            String media_id = "";
            if (row.has("media_id")) {
                media_id = row.getString("media_id");
            }
            // A row lacking content or news_item throws here; the catch at the end logs it and
            // returns the view as bound so far.
            final JSONArray multiItem = row.getJSONObject("content").getJSONArray("news_item");
            // Cleared when any shown article has a title, content or thumb_url key whose value is
            // empty; a key that is missing altogether leaves the flag set.
            boolean isColplete = true; // 图文内容完整标志位
            // Example: with three articles, slots 0 to 2 are filled and slots 3 to 7 are hidden;
            // any article past the eighth is never shown.
            for (int i = 0; i < 8; i++) {
                if (i < multiItem.length()) {
                    JSONObject article = multiItem.getJSONObject(i);
                    String title = "";
                    if (article.has("title")) {
                        title = ToolUtil.htmlspecialcharsDecode(article.getString("title"));
                    }
                    viewHolder.lTvTitle.get(i).setText(title);
                    viewHolder.lLayout.get(i).setVisibility(View.VISIBLE);
                    viewHolder.lIvDivider.get(i).setVisibility(View.VISIBLE);
                    // The first slot uses the large placeholder image, the others the small one. A
                    // missing "thumb_url" shows the placeholder.
                    WebchatComponent.displayImage(mContext,
                            viewHolder.lIvCoverImage.get(i),
                            article.optString("thumb_url"),
                            (i == 0) ? R.mipmap.article_default_big : R.mipmap.article_default,
                            R.mipmap.article_default);
                    String articleUrl = "";
                    if (article.has("url")) {
                        articleUrl = article.getString("url");
                    }
                    final String url = articleUrl;
                    final String headline = title;
                    // Without a current account the detail page gets an empty nick name.
                    final String nickName = curAccount == null ? "" : curAccount.getName();
                    // Each slot gets a new listener that captures its own url and decoded title,
                    // replacing the listener from the view's earlier binding.
                    viewHolder.lLayout.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", "详情");
                            bundle.putString("url", url);
                            bundle.putString("headline", headline);
                            bundle.putString("nick_name", nickName);
                            Intent it = new Intent(mContext, WebActivity.class);
                            it.putExtras(bundle);
                            mContext.startActivity(it);
                        }
                    });

                    // The checks run for every shown article, so three articles where only the
                    // second has an empty content still block mass sending for the whole row.
                    if (article.has("title") && "".equals(article.getString("title"))) {
                        isColplete = false;
                    }
                    if (article.has("content") && "".equals(article.getString("content"))) {
                        isColplete = false;
                    }
                    if (article.has("thumb_url") && "".equals(article.getString("thumb_url"))) {
                        isColplete = false;
                    }

                } else {
                    // Unused slots are blanked as well as hidden because the view may be recycled
                    // from a row that had more articles.
                    viewHolder.lTvTitle.get(i).setText("");
                    ImageView ivCoverImage = viewHolder.lIvCoverImage.get(i);
                    ivCoverImage.setImageBitmap(null);
                    viewHolder.lLayout.get(i).setVisibility(View.GONE);
                    viewHolder.lIvDivider.get(i).setVisibility(View.GONE);
                }
            }
            if (viewHolder.lLayoutSend.getVisibility() == View.GONE) {

                viewHolder.lButtonGroup.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lButtonGroup.setVisibility(View.GONE);
            }
            // The static send_tag overrides the visibility set just above: 1 shows only the send
            // picker, and any other value shows only the button group.
            if (WechatMaterialActivity.send_tag == 1) {
                viewHolder.lButtonGroup.setVisibility(View.GONE);
                viewHolder.lLayoutSend.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lButtonGroup.setVisibility(View.VISIBLE);
                viewHolder.lLayoutSend.setVisibility(View.GONE);
            }
            // In pick mode a tap resets send_tag to 0 and returns the whole row as a JSON string
            // in the item_content extra with RESULT_OK. It then finishes the activity. Nothing
            // happens when the context is not an Activity.
            viewHolder.lLayoutSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Activity.class.isInstance(mContext)) {
                        WechatMaterialActivity.send_tag = 0;
                        ((Activity) mContext).setTitle("公众号素材管理");
                        ((Activity) mContext).getIntent().getIntExtra("get_special_material", 0);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("item_content", row + "");
                        intent.putExtras(bundle);
                        ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                        ((Activity) mContext).finish();
                    }
                }
            });


            // update_time is read as an int and formatted as a date-time; a row without it keeps
            // the time text of the recycled view.
            if (row.has("update_time")) {
                viewHolder.tvCreateTime.setText(
                        ToolUtil.formatDataTime(
                                Math.round(row.getInt("update_time")),
                                "yyyy-MM-dd HH:mm:ss"
                        )
                );
            }

            // Labels and tags are reset on every bind because a recycled view still carries the
            // previous row's media_id; the action handlers read the id from these tags.
            viewHolder.tvButton1.setText("编辑");
            viewHolder.tvButton1.setTag(media_id);
            viewHolder.tvButton2.setText("下载");
            viewHolder.tvButton2.setTag(media_id);
            viewHolder.tvButton3.setText("预览");
            viewHolder.tvButton3.setTag(media_id);
            viewHolder.tvButton4.setText("群发");
            viewHolder.lvItem4.setTag(media_id);
            viewHolder.tvButton5.setVisibility(View.VISIBLE);
            viewHolder.tvButton5.setText("删除");
            viewHolder.tvButton5.setTag(media_id);
            viewHolder.lvItem1.setTag(media_id);
            viewHolder.lvItem2.setTag(media_id);
            viewHolder.lvItem3.setTag(media_id);
            viewHolder.lvItem4.setTag(media_id);
            viewHolder.lvItem5.setTag(media_id);

            final CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
            final String mediaId = media_id;

            // Edit reads media_id from the tag of the tapped view, which is lvItem1.
            viewHolder.lvItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editMaterial(v);
                }
            });

            viewHolder.lvItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // multiItem is the news_item array of this row, so the download saves this
                    // material's articles under mediaId.
                    loadMaterial(multiItem, mediaId);
                    MobclickAgent.onEvent(MyApplication.getMyContext(), "WXTWSC_cunBD");
                }
            });

            viewHolder.lvItem3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preview takes its id from tvButton3's tag.
                    previewMaterial(viewHolder);
                    MobclickAgent.onEvent(MyApplication.getMyContext(), "WXTWSC_yulan");
                }
            });

            final boolean finalIsColplete = isColplete;
            // Mass send goes ahead only when this row's completeness flag is true; the id comes
            // from lvItem4's tag.
            viewHolder.lvItem4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "Massending");
                    if (finalIsColplete) {
                        messageSend((String) v.getTag(), curAccount);
                    } else {
                        ToastUtils.showToast(mContext, "素材内容不完整，请完善后再群发");
                    }
                }
            });

            viewHolder.lvItem5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMaterialArticle(mediaId, curAccount);
                    MobclickAgent.onEvent(MyApplication.getMyContext(), "WXTWSC_SC");
                }
            });


        } catch (Exception e) {
            // Binding errors are only logged; the view is still returned, so the list keeps
            // drawing the other rows.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Starts the edit screen with the media id and message_tag. Until the EDIT_MATERIAL preference
     * key exists, a notice is shown first and the screen starts only from its callback; once the
     * key exists, it opens directly.
     */
    private void editMaterial(View v) {
        MobclickAgent.onEvent(mContext, "EditWeichatMaterial");
        final Intent it = new Intent(mContext, WechatMaterialEditActivity.class);
        it.putExtra("media_id", (String) v.getTag());
        it.putExtra("message_tag", message_tag);
        if (!SPUtils.contains(mContext, "EDIT_MATERIAL")) {
            NoLongerRemindDialog.showDialog(mContext, "若此篇素材中的图文开启了留言，编辑后则会自动关闭此篇素材里的留言", "EDIT_MATERIAL",
                    new NoLongerRemindDialog.Callback() {
                        @Override
                        public void exec() throws IOException {
                            mContext.startActivity(it);
                        }
                    });

        } else {
            mContext.startActivity(it);
        }
    }

    /**
     * Passes the media id under the appId extra key.
     */
    private void previewMaterial(ViewHolder viewHolder) {
        Intent intent = new Intent(mContext, PreviewMaterialActivity.class);
        intent.putExtra("appId", (String) viewHolder.tvButton3.getTag());
        mContext.startActivity(intent);
    }

    /**
     * Asks for confirmation, then asks the server to delete the material; the context must be an
     * AppCompatActivity for the cast. On errcode 0 it broadcasts SEND_ARTICLE_SUCCEED instead of
     * editing mData, so a receiver of that action has to refresh the list. Any other code shows a
     * toast with the server's msg.
     */
    private void deleteMaterialArticle(final String media_id, final CurAccount curAccount) {
        dialogUtil.showNotice((AppCompatActivity) mContext, "提示", "删除后不可恢复，确认删除吗？", new dialogUtil.Callback() {
            @Override
            public void exec() throws IOException {
                // The auth id comes from the account read at construction, not from the curAccount
                // parameter.
                WxbHttpComponent.getInstance().delMaterialAction(WechatMaterialAdapter.this.curAccount.getAuth_id(),
                        media_id,
                        new WxbHttpComponent.HttpCallback() {
                            @Override
                            public void exec(Response response) throws IOException {
                                try {
                                    final JSONObject jsonObject = new JSONObject(response.body().string());
                                    final int ret = jsonObject.getInt("errcode");
                                    final String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                                    // UI work is posted to the main looper so it runs on the UI
                                    // thread, whichever thread delivers the response.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 0) {
                                                mContext.sendBroadcast(new Intent("SEND_ARTICLE_SUCCEED"));
                                            } else {
                                                ToastUtils.showToast(mContext, "删除失败 " + msg);
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    // A body that is not JSON or has no errcode is only logged, so
                                    // the user sees no result.
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Asks for confirmation, then shows a loading indicator and requests a mass send of the
     * material as type mpnews. The indicator is hidden on both the parsed and the unparsable
     * response paths. A non-zero errcode shows msg directly followed by the code, so msg "busy"
     * with errcode 1 ends the toast in "busy1".
     */
    private void messageSend(final String appId, final CurAccount curAccount) {
        try {
            // A failed Activity cast or a failed dialog setup is caught below and only logged.
            SureDialog.showNotice((Activity) mContext,
                    "确定",
                    "1.若此篇素材中的图文开启了留言，群发后会自动关闭此篇素材里的留言<br/>2.若群发的图文中有与微信原创库中的文章相似，将自动替换成原文章内容，且系统将会自动为文章注明转载来源，是否仍然要群发？",
                    new SureDialog.Callback() {
                        @Override
                        public void exec() throws IOException {
                            final LoadingDialog dialog = new LoadingDialog(mContext);
                            dialog.showIndicator("正在群发...");
                            WxbHttpComponent.getInstance().sendMaterialAction(curAccount.getAuth_id(),
                                    appId,
                                    "mpnews",
                                    new WxbHttpComponent.HttpCallback() {
                                        @Override
                                        public void exec(Response response) throws IOException {
                                            try {
                                                final JSONObject jsonObject = new JSONObject(response.body().string());
                                                final int ret = jsonObject.getInt("errcode");
                                                final String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.hideIndicator();
                                                        if (ret == 0) {
                                                            ToastUtils.showToast(mContext, "群发成功");
                                                        } else {
                                                            ToastUtils.showToast(mContext, "群发失败 " + msg + ret);
                                                        }
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.hideIndicator();
                                                        ToastUtils.showToast(mContext, "群发失败");
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one material's articles into local tables on a background thread. It writes one News
     * row for the account and user, then one NewsArticle per entry, downloading each cover image
     * into the app file directory. All of it runs inside a transaction on the writable database
     * and commits only if every article and image succeeds.
     */
    private void loadMaterial(final JSONArray responseData, final String media_id) {
        final CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
        final LoadingDialog dialog = new LoadingDialog(mContext);
        dialog.showIndicator("正在下载...");

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = DBHelper.getHelper(mContext).getWritableDatabase();
                // When the database is not open, nothing is saved.
                if (db.isOpen()) {
                    try {
                        db.beginTransaction();

                        News news = new News();
                        if (curAccount != null) {
                            news.setOriginalUsername(curAccount.getWx_origin_id());
                        }

                        // The user id comes from the first setting row with key user_id. A null
                        // value stores 0, no row leaves the id unset, and a non-numeric value
                        // throws and aborts the save.
                        List<Setting> settings = DBHelper.getHelper(mContext).getSettingDao().queryForEq("key", "user_id");
                        if (settings.size() > 0) {
                            if (settings.get(0).getValue() != null) {
                                news.setUserId(Integer.valueOf(settings.get(0).getValue()));
                            } else {
                                news.setUserId(0);
                            }
                        }

                        news.setCreateTime(System.currentTimeMillis());
                        // Saved before the articles so that news.get_id() below can link each
                        // article to this row.
                        DBHelper.getHelper(mContext).getNewsDao().createOrUpdate(news);

                        for (int i = 0; i < responseData.length(); i++) {
                            JSONObject row = responseData.getJSONObject(i);
                            NewsArticle newsArticle = new NewsArticle();
                            newsArticle.setCoverImage("");

                            String imgUrl = "";
                            if (row.has("thumb_url")) {
                                imgUrl = row.getString("thumb_url");
                            }

                            // An entry without a thumbnail keeps an empty cover path and skips the
                            // download.
                            if (!imgUrl.equals("")) {

                                // Each file is named by the current millisecond time plus .jpg.
                                File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");

                                Boolean res;
                                // The wx_fmt=jpeg query is appended only when it is absent, so a
                                // thumb_url ending in /abc is fetched as /abc?wx_fmt=jpeg, while a
                                // url already containing it is fetched as is.
                                if (!imgUrl.contains("?wx_fmt=jpeg")) {
                                    imgUrl = imgUrl + "?wx_fmt=jpeg";
                                    res = WxbHttpComponent.saveWxbRemoteFile(imgUrl, file);
                                } else {
                                    res = WxbHttpComponent.saveWxbRemoteFile(imgUrl, file);
                                }

                                // A failed download hides the indicator and throws. That skips
                                // setTransactionSuccessful, so the transaction is rolled back and
                                // the catch shows the exception's message.
                                if (!res) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                        }
                                    });
                                    throw new Exception("保存文件失败");
                                }

                                newsArticle.setCoverImage(file.getAbsolutePath());
                            }

                            newsArticle.setNewsId(news.get_id());

                            newsArticle.setTitle(row.has("title") ? row.getString("title") : "");
                            newsArticle.setAuthor(row.has("author") ? row.getString("author") : "");
                            // show_cover_pic is parsed as an int and defaults to 0 when absent; a
                            // non-numeric string throws and aborts the whole save.
                            newsArticle.setShowCoverpic(Integer.parseInt(row.has("show_cover_pic") ? row.getString("show_cover_pic") : "0"));
                            newsArticle.setDigest(row.has("digest") ? row.getString("digest") : "");
                            // The stored CDN url is the thumb_url without the query appended for
                            // the download.
                            newsArticle.setCdnUrl(row.has("thumb_url") ? row.getString("thumb_url") : "");
                            newsArticle.setContent(ToolUtil.htmlspecialcharsDecode(row.has("content") ? row.getString("content") : ""));
                            newsArticle.setSourceUrl(row.has("content_source_url") ? row.getString("content_source_url") : "");

                            // The index keeps the article's position within the material.
                            newsArticle.setIndex(i);
                            newsArticle.setCreateTime(System.currentTimeMillis());

                            DBHelper.getHelper(mContext).getNewsArticleDao().createOrUpdate(newsArticle);
                        }

                        // Success is marked only after every article is written. endTransaction in
                        // finally then commits, or rolls back when this line was not reached.
                        db.setTransactionSuccessful();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.hideIndicator();
                                }
                                Toast.makeText(mContext, "素材已保存到本地", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } catch (final Exception e) {
                        // An exception without a message falls back to a generic error text.
                        final String msg = (e.getMessage() != null) ? e.getMessage() : "系统错误";

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.hideIndicator();
                                }
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        });

                    } finally {
                        db.endTransaction();
                    }
                }
            }
        });
        th.start();

    }

    /**
     * Rebuilds mData without the entry at pos; an out-of-range pos copies every entry. An entry
     * that is not an object stops the copy, and mData becomes only the entries copied so far. The
     * list is not notified, so the caller must call notifyDataSetChanged.
     */
    public void JsonArrayRemove(int pos) {
        JSONArray newArray = new JSONArray();
        try {
            for (int i = 0; i < mData.length(); i++) {
                if (i != pos) {
                    newArray.put(mData.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mData = newArray;

    }

    /**
     * Holds one row's views: four parallel lists indexed by article slot 0 to 7, the five action
     * labels with their tappable containers, the time label, and the two bottom bars that getView
     * shows one at a time.
     */
    public class ViewHolder implements Cloneable {
        public List<RelativeLayout> lLayout = new ArrayList<RelativeLayout>();
        public List<TextView> lTvTitle = new ArrayList<TextView>();
        public List<ImageView> lIvCoverImage = new ArrayList<ImageView>();
        public List<ImageView> lIvDivider = new ArrayList<ImageView>();

        public TextView tvButton1;
        public TextView tvButton2;
        public TextView tvButton3;
        public TextView tvButton4;
        public TextView tvButton5;

        public TextView tvCreateTime;

        public LinearLayout lvItem1;
        public LinearLayout lvItem2;
        public LinearLayout lvItem3;
        public LinearLayout lvItem4;
        public LinearLayout lvItem5;

        public LinearLayout lButtonGroup;

        public LinearLayout lLayoutSend;
        private ImageView ivSend;
    }

    /**
     * Resource ids for the eight article slots in slot order; getView reads this array and the
     * three below at the same index, so all four must list their slots in matching order.
     */
    private int[] iDividerRID = new int[]{
            R.id.article_divider_1_public,
            R.id.article_divider_2_public,
            R.id.article_divider_3_public,
            R.id.article_divider_4_public,
            R.id.article_divider_5_public,
            R.id.article_divider_6_public,
            R.id.article_divider_7_public,
            R.id.article_divider_8_public,
    };

    private int[] iLayoutRID = new int[]{
            R.id.article_layout_1_public,
            R.id.article_layout_2_public,
            R.id.article_layout_3_public,
            R.id.article_layout_4_public,
            R.id.article_layout_5_public,
            R.id.article_layout_6_public,
            R.id.article_layout_7_public,
            R.id.article_layout_8_public,
    };

    private int[] iTitleRID = new int[]{
            R.id.article_title_1_public,
            R.id.article_title_2_public,
            R.id.article_title_3_public,
            R.id.article_title_4_public,
            R.id.article_title_5_public,
            R.id.article_title_6_public,
            R.id.article_title_7_public,
            R.id.article_title_8_public,
    };

    private int[] iCoverImageRID = new int[]{
            R.id.article_cover_image_1_public,
            R.id.article_cover_image_2_public,
            R.id.article_cover_image_3_public,
            R.id.article_cover_image_4_public,
            R.id.article_cover_image_5_public,
            R.id.article_cover_image_6_public,
            R.id.article_cover_image_7_public,
            R.id.article_cover_image_8_public,
    };

    /**
     * Appends each object of arry to mData in order and returns true. The first entry that is not
     * an object stops it with false, and entries already appended stay. A null mData or arry also
     * returns false. The list is not notified.
     */
    public boolean addAllData(JSONArray arry) {
        try {
            for (int i = 0; i < arry.length(); i++) {
                mData.put(arry.getJSONObject(i));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the data with an empty array and refreshes the list; it always returns true.
     */
    public boolean clear() {
        mData = new JSONArray();
        notifyDataSetChanged();
        return true;
    }
}
