/*
 * Backs a list of locally stored materials, each a News record with up to eight NewsArticle
 * entries, showing per row the article titles, cover images, creation time and a sync-state icon.
 * getView binds one LocalMaterialItem to a recycled row and wires four action areas: opening the
 * editor, uploading to cloud storage through WxbHttpComponent, starting account sync through
 * syncArticle, and deleting through deleteDialog and then deleteMaterial. Upload callbacks post
 * their toast and dialog hiding to a main-looper Handler, so that UI work runs on the main thread
 * whatever thread delivers the response. The mData list is shared with the caller, who grows or
 * empties it with add and clear, and deleteMaterial removes rows from it.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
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

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.material_activity.LocalNewsEditActivity;
import com.solvevex.certified.activity.material_activity.SyncAuthorAccountActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.NewsRelation;
import com.solvevex.certified.entity.LocalMaterialItem;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.ShowTipsDialog;
import com.solvevex.certified.view.dialog.dialogUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * getItemId returns the position itself, so an id names a different material once deleteMaterial
 * shifts later rows down.
 */
public class LocalMaterialAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied: add, clear and deleteMaterial change the caller's list, and
     * getCount reads its size on each call.
     */
    private List<LocalMaterialItem> mData;
    /**
     * Used to inflate rows, start activities and show dialogs; the upload path casts it to
     * AppCompatActivity for the login reminder, so it must be such an activity when a user who is
     * not logged in taps upload.
     */
    private Context mContext;
    /**
     * The four id arrays are parallel: index i in each names the divider, layout, title and cover
     * of the i-th article slot in a row, eight slots in all, matching the loops that run i from 0
     * to 7.
     */
    private int[] iDividerRID = {
            R.id.article_divider_1,
            R.id.article_divider_2,
            R.id.article_divider_3,
            R.id.article_divider_4,
            R.id.article_divider_5,
            R.id.article_divider_6,
            R.id.article_divider_7,
            R.id.article_divider_8
    };
    private int[] iLayoutRID = {
            R.id.article_layout_1,
            R.id.article_layout_2,
            R.id.article_layout_3,
            R.id.article_layout_4,
            R.id.article_layout_5,
            R.id.article_layout_6,
            R.id.article_layout_7,
            R.id.article_layout_8,
    };
    private int[] iTitleRID = {
            R.id.article_title_1,
            R.id.article_title_2,
            R.id.article_title_3,
            R.id.article_title_4,
            R.id.article_title_5,
            R.id.article_title_6,
            R.id.article_title_7,
            R.id.article_title_8
    };
    private int[] iCoverImageRID = {
            R.id.article_cover_image_1,
            R.id.article_cover_image_2,
            R.id.article_cover_image_3,
            R.id.article_cover_image_4,
            R.id.article_cover_image_5,
            R.id.article_cover_image_6,
            R.id.article_cover_image_7,
            R.id.article_cover_image_8
    };

    public interface Callback {
        void exec() throws IOException;
    }

    /**
     * data must not be null, since getCount and getView read it directly.
     */
    public LocalMaterialAdapter(List<LocalMaterialItem> data, Context context) {
        mData = data;
        mContext = context;
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int index) {
        return null;
    }

    public long getItemId(int index) {
        return index;
    }

    /**
     * Binds the material at position to a row view, reusing convertView when given; an exception
     * while binding is caught by the outer handler and the view is returned as far as it was
     * bound.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final LocalMaterialItem row = mData.get(position);

        try {
            ViewHolder holder = null;

            // A new row looks up each child view once and keeps it in a ViewHolder; a recycled row
            // reads its holder back from the tag set below.
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_func_local_material_item, parent, false);

                holder = new ViewHolder();

                holder.tvButton1 = (TextView) convertView.findViewById(R.id.button_1);
                holder.tvButton2 = (TextView) convertView.findViewById(R.id.button_2);
                holder.tvButton3 = (TextView) convertView.findViewById(R.id.button_3);
                holder.tvButton4 = (TextView) convertView.findViewById(R.id.button_4);

                holder.lvItem1 = (LinearLayout) convertView.findViewById(R.id.ll_material_item1);
                holder.lvItem2 = (LinearLayout) convertView.findViewById(R.id.ll_material_item2);
                holder.lvItem3 = (LinearLayout) convertView.findViewById(R.id.ll_material_item3);
                holder.lvItem4 = (LinearLayout) convertView.findViewById(R.id.ll_material_item4);
                holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_create_time);
                holder.ivSend = (ImageView) convertView.findViewById(R.id.iv_manage_send);

                // Fills the per-slot lists in the order of the id arrays, so entry i in each list
                // belongs to the same article slot.
                for(int i = 0; i < 8; i++) {
                    holder.lLayout.add((RelativeLayout) convertView.findViewById(iLayoutRID[i]));
                    holder.lTvTitle.add((TextView) convertView.findViewById(iTitleRID[i]));
                    holder.lIvCoverImage.add((ImageView) convertView.findViewById(iCoverImageRID[i]));
                    holder.lIvDivider.add((ImageView) convertView.findViewById(iDividerRID[i]));
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The final copy lets the listeners below reach the holder; the edit listener reads
            // lmData from it at click time, which is whatever item was bound to this view most
            // recently.
            final ViewHolder vHolder = holder;
            vHolder.lmData = row;
            // Setting the tag on every bind also covers a freshly inflated view, whose holder has
            // not yet been tagged.
            convertView.setTag(holder);

            // createTime is in milliseconds and the formatter takes seconds.
            holder.tvCreateTime.setText(ToolUtil.formatDataTime(Math.round(row.getNews().getCreateTime() / 1000L),
                                "yyyy-MM-dd HH:mm:ss"));


            // A slot is shown only when the row has an article at that index; e.g. with three
            // articles, slots 0 to 2 are filled and visible while 3 to 7 are cleared and set GONE,
            // so a recycled view keeps no text or image from its earlier row.
            for(int i = 0; i < 8; i++) {
                holder.lLayout.add((RelativeLayout) convertView.findViewById(iLayoutRID[i]));
                holder.lTvTitle.add((TextView) convertView.findViewById(iTitleRID[i]));
                holder.lIvCoverImage.add((ImageView) convertView.findViewById(iCoverImageRID[i]));
                holder.lIvDivider.add((ImageView) convertView.findViewById(iDividerRID[i]));

                if( i < row.getItems().size()) {
                    // Titles pass through htmlspecialcharsDecode before display.
                    vHolder.lTvTitle.get(i).setText(ToolUtil.htmlspecialcharsDecode(row.getItems().get(i).getTitle()));
                    ImageView ivCoverImage = vHolder.lIvCoverImage.get(i);

                    NewsArticle article = row.getItems().get(i);
                    // The cover is loaded only when the path is non-null and non-empty, else cleared.
                    if(article.getCoverImage() != null && !"".equals(article.getCoverImage())) {
                        // The bitmap is read from the local file path on every bind.
                        ivCoverImage.setImageBitmap(ToolUtil.getLoacalBitmap(article.getCoverImage()));
                    } else {
                        ivCoverImage.setImageBitmap(null);
                    }

                    vHolder.lLayout.get(i).setVisibility(View.VISIBLE);
                    vHolder.lIvDivider.get(i).setVisibility(View.VISIBLE);
                } else {
                    vHolder.lTvTitle.get(i).setText("");
                    vHolder.lIvCoverImage.get(i).setImageBitmap(null);
                    vHolder.lLayout.get(i).setVisibility(View.GONE);
                    vHolder.lIvDivider.get(i).setVisibility(View.GONE);
                }
            }

            // Captured now for the upload, sync and delete listeners, unlike the edit listener,
            // which reads vHolder.lmData only when clicked.
            final LocalMaterialItem data = vHolder.lmData;

            // With no current account the icon is left as it was, so a recycled view keeps the
            // icon set for its earlier row.
            CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
            if(curAccount != null){
                Dao<NewsRelation,Integer> relationDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsRelationDao();
                QueryBuilder<NewsRelation,Integer> queryBuilder = relationDao.queryBuilder();
                // A row counts as synced to this account when any NewsRelation links the account's
                // origin id to this News id; this query runs against the database on every bind.
                List<NewsRelation> newsRelations = queryBuilder.where().eq("origin_id", curAccount.getWx_origin_id()).and().eq("news_id", data.getNews().get_id()).query();
                if(newsRelations.size() > 0){
                    vHolder.ivSend.setImageResource(R.mipmap.icon_has_tongbu);
                }else{
                    vHolder.ivSend.setImageResource(R.mipmap.icon_weitongbu);
                }
            }

            // Opens LocalNewsEditActivity with the News id passed as a string under the key id;
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when mContext is not an activity.
            vHolder.lvItem1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        MobclickAgent.onEvent(mContext, "EditLocalMaterial");

                        Intent it = new Intent(mContext, LocalNewsEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("id", String.valueOf(vHolder.lmData.getNews().get_id()));
                        it.putExtras(bundle);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(it);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});
            // Without login only the reminder shows; otherwise a loading dialog opens, and an
            // existing cloud id selects the update call while a null or empty one selects create,
            // e.g. a cloudId of "" goes to createCloudMaterial.
            vHolder.lvItem2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MobclickAgent.onEvent(mContext, "SavetoCloud_Material");

                    if(!WxbHttpComponent.getInstance().isLoggedIn()) {
                        WxbHttpComponent.loginRemind((AppCompatActivity)mContext);
                    } else {
                        try {
                            String cloudId = data.getNews().getCloudId();

                            final LoadingDialog dialog = new LoadingDialog(mContext);
                            dialog.showIndicator();

                            if(cloudId != null && !cloudId.equals("")) {
                                WxbHttpComponent.getInstance().updateCloudMaterial(data, new WxbHttpComponent.HttpCallback() {
                                    @Override
                                    public void exec(final Response response) throws IOException {
                                        // Bound to the main looper so the dialog and toast below
                                        // run on the UI thread.
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        String s;
                                        try {
                                            String body = response.body().string();
                                            JSONObject respJson = new JSONObject(body);

                                            // errcode 0 gives the success text; 404 falls back to
                                            // a create call and stores the id it returns as the
                                            // new cloud id; any other code gives the failure text.
                                            if(respJson.has("errcode")) {
                                                int errorCode = respJson.getInt("errcode");
                                                if(errorCode == 0) {
                                                    s = "上传成功";
                                                } else if(errorCode == 404){
                                                    MobclickAgent.onEvent(MyApplication.getMyContext(), "BDSC_cunYDCG");
                                                    // syncCreateCloudMaterial hands back the Response
                                                    // directly, so the create finishes inside this
                                                    // callback before the toast is posted.
                                                    Response resp = WxbHttpComponent.getInstance().syncCreateCloudMaterial(data);
                                                    String createBody = resp.body().string();
                                                    JSONObject createJson = new JSONObject(createBody);
                                                    if(createJson.getInt("errcode") == 0){
                                                        s = "上传成功";
                                                    }else{
                                                        s = "上传失败";
                                                    }

                                                    News news = data.getNews();
                                                    // The id is read from the create reply and written
                                                    // to the News row through newsDao.update, so the
                                                    // next upload of this row takes the update path with
                                                    // that id.
                                                    news.setCloudId(createJson.getString("id")); //判断成功之后去更改NEWS的云ID。
                                                    Dao<News, Integer> newsDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao();
                                                    newsDao.update(news);
                                                }else{
                                                    MobclickAgent.onEvent(MyApplication.getMyContext(), "BDSC_cunYDSB");
                                                    s = "上传失败";
                                                }
                                            } else if(respJson.has("resp")) {
                                                // A reply with resp but no errcode shows its message
                                                // field.
                                                s = respJson.getString("message");
                                            } else {
                                                // Any other reply leaves the toast text empty.
                                                s = "";
                                            }

                                        } catch(Exception e) {
                                            // Parse, network and database errors all land here,
                                            // and the exception's message becomes the toast text.
                                            s = e.getMessage();
                                        }

                                        // Copied into a final local so the posted Runnable can
                                        // read it.
                                        final String t = s;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                // s is assigned on every path above, so the dialog
                                                // is hidden whatever the reply.
                                                dialog.hideIndicator();
                                                Toast.makeText(mContext, t, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // On success the id from the reply becomes the News cloud id and
                                // is saved, so the next upload of this row takes the update path.
                                WxbHttpComponent.getInstance().createCloudMaterial(data, new WxbHttpComponent.HttpCallback() {
                                    public void exec(final Response response) throws IOException {
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        String s;
                                        try {
                                            String body = response.body().string();
                                            JSONObject respJson = new JSONObject(body);

                                            // Success needs errcode present and equal to 0;
                                            // otherwise the message field is shown when resp is
                                            // present, else the fixed failure text.
                                            if(respJson.has("errcode") && respJson.getInt("errcode") == 0) {
                                                MobclickAgent.onEvent(MyApplication.getMyContext(), "BDSC_cunYDCG");
                                                s = "上传成功";

                                                News news = data.getNews();
                                                news.setCloudId(respJson.getString("id")); //判断成功之后去更改NEWS的云ID。
                                                Dao<News, Integer> newsDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao();
                                                newsDao.update(news);
                                            } else {
                                                MobclickAgent.onEvent(MyApplication.getMyContext(), "BDSC_cunYDSB");
                                                if(respJson.has("resp")) {
                                                    s = respJson.getString("message");
                                                } else {
                                                    s = "上传失败";
                                                }
                                            }
                                        } catch(Exception e) {
                                            s = e.getMessage();
                                        }

                                        final String t = s;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                dialog.hideIndicator();
                                                Toast.makeText(mContext, t, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
            vHolder.lvItem4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MobclickAgent.onEvent(mContext, "Synchronize");
                    syncArticle(data);
                }
            });
            // position is the one bound here and is carried through the confirmation to the later
            // list removal.
            vHolder.lvItem3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    deleteDialog(data, position);
                }
            });
        } catch(Exception e) {
        }
        return convertView;
    }

    /**
     * Scans every article, strips a voice element from its content and saves that to the database,
     * collects 1-based numbers of voice and empty-content articles, then either shows a blocking
     * tip or starts SyncAuthorAccountActivity with the News as a parcel. Checks run in order:
     * missing title or cover first, then empty content, then the voice notice, whose callback
     * starts the activity.
     */
    private void syncArticle(LocalMaterialItem data) {
        boolean isVoice = false;
        boolean isContent = true;
        boolean isTitle = true;
        StringBuilder voiceArticles = new StringBuilder();
        StringBuilder emptyArticles = new StringBuilder();
        List<NewsArticle> items = data.getItems();
        for(int m = 0;m < items.size();m++) {
            //判断素材是否存在语音并去除
            NewsArticle item = items.get(m);
            String articleContent = item.getContent();
            if(articleContent.contains("<mpvoice")) {
                isVoice = true;
                // Builds 1-based article numbers, each followed by a comma. The notice trims the
                // last comma.
                voiceArticles.append((m + 1) + ",");
                // Stripping needs all three markers; the span from the first opening tag to the
                // first closing tag, closing tag appended back, is removed wherever that exact
                // text appears, e.g. "a<mpvoice voice_encode_fileid=1></mpvoice>b" becomes "ab".
                // With only the opening tag, the content is saved unchanged but still flagged.
                if(articleContent.contains("voice_encode_fileid") && articleContent.contains("<mpvoice") && articleContent.contains("</mpvoice>")) {
                    String voiceString = articleContent.substring(articleContent.indexOf("<mpvoice"), articleContent.indexOf("</mpvoice>")) + "</mpvoice>";
                    articleContent = articleContent.replace(voiceString, "");
                }
                //保存去除语音后的内容
                try {
                    // The stored article is found again by news_id and index and given the
                    // stripped content; if no row matches, the database is left unchanged. item
                    // keeps its original content, so the empty check below sees the text before
                    // stripping.
                    Dao<NewsArticle, Integer> articleDao = DBHelper.getHelper(mContext).getNewsArticleDao();
                    NewsArticle lastNewsArticle = articleDao.queryBuilder().where().eq("news_id", item.getNewsId()).
                            and().eq("index", item.getIndex()).queryForFirst();
                    if (lastNewsArticle != null) {
                        lastNewsArticle.setContent(articleContent);
                        Dao<NewsArticle, Integer> newsArticleDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao();
                        newsArticleDao.createOrUpdate(lastNewsArticle);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            //判断素材内容是否为空
            if(("").equals(item.getContent())){
                // Content equal to the empty string marks the material incomplete and records its
                // 1-based number.
                isContent = false;
                emptyArticles.append((m + 1) + ",");
            }
            //判断素材标题或封面是否为空
            if(("").equals(item.getTitle()) || ("").equals(item.getCoverImage())){
                // A title or cover equal to the empty string blocks sync; null values do not match
                // these checks.
                isTitle = false;
            }
        }

        // Built before the checks so the voice notice's callback can start the same intent.
        Intent intent = new Intent(mContext, SyncAuthorAccountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("news", data.getNews());
        intent.putExtras(bundle);

        if(!isTitle){
            showTips("请先完善标题封面信息");
        }else if(!isContent){
            // emptyArticles is non-empty here, because isContent is false only after an index was appended.
            showTips("第" + emptyArticles.substring(0,emptyArticles.length()-1) + "篇内容为空，请先完善");
        }else if(isVoice){
            ShowTipsDialog.showNotice(mContext, "提示",
                    "由于语音素材不支持同步，第"  + voiceArticles.substring(0,voiceArticles.length()-1) + "篇素材中包含的语音已被过滤删除",
                    new ShowTipsDialog.Callback() {
                        public void exec() {
                            mContext.startActivity(intent);
                        }
                    });
        }else{
            mContext.startActivity(intent);
        }
    }

    /**
     * The callback does nothing, so the notice only informs and leads nowhere.
     */
    private void showTips(String tips){
        ShowTipsDialog.showNotice(mContext, "提示", tips,
                new ShowTipsDialog.Callback() {
                    public void exec() {
                    }
                });
    }

    /**
     * deleteMaterial runs only from the confirm callback.
     */
    private void deleteDialog(LocalMaterialItem data, int position) {
        dialogUtil.showNotice(mContext, "提示", "确定删除该素材吗？",
                new dialogUtil.Callback() {
                    public void exec() throws IOException {
                        deleteMaterial(data, position);
                    }
                });
    }

    /**
     * Deletes the News row, then for each article its cover file when the path is non-empty and
     * its NewsArticle row, then drops the row from mData and refreshes. A failure stops the
     * remaining steps and toasts the exception message, or a fixed error text when it has none;
     * e.g. a failure on the second article leaves the News already deleted and the row still
     * listed.
     */
    private void deleteMaterial(LocalMaterialItem data, int position) {
        try {
            Dao<News, Integer> newsDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao();
            newsDao.delete(data.getNews());

            List<NewsArticle> newsArticles = data.getItems();

            for(int i = 0; i < newsArticles.size();i++) {
                String path = newsArticles.get(i).getCoverImage();
                if ((path != null) && (!path.equals(""))) {
                    File file = new File(path);
                    ToolUtil.deleteFile(file);
                }

                Dao<NewsArticle, Integer> newsArticleDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao();
                newsArticleDao.delete(newsArticles.get(i));
            }

            // position comes from the getView bind that set up the delete listener.
            mData.remove(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage() != null ? e.getMessage() : "系统错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one row's child views; the four lists are indexed by article slot in the order of the
     * id arrays, and lmData is the item last bound to the row.
     */
    public class ViewHolder implements Cloneable {
        public List<RelativeLayout> lLayout = new ArrayList<RelativeLayout>();
        public List<TextView> lTvTitle = new ArrayList<TextView>();
        public List<ImageView> lIvCoverImage = new ArrayList<ImageView>();
        public List<ImageView> lIvDivider = new ArrayList<ImageView>();
        public LocalMaterialItem lmData;
        public TextView tvButton1;
        public TextView tvButton2;
        public TextView tvButton3;
        public TextView tvButton4;
        public LinearLayout lvItem1;
        public LinearLayout lvItem2;
        public LinearLayout lvItem3;
        public LinearLayout lvItem4;
        public TextView tvCreateTime;
        public ImageView ivSend;
    }

    /**
     * Appends items in order, notifying after each one; always returns true.
     */
    public boolean add(List<LocalMaterialItem> items) {

        for(int i = 0; i < items.size(); i++) {
            LocalMaterialItem item = items.get(i);
            mData.add(item);
            notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Empties the shared list and refreshes the view; always returns true.
     */
    public boolean clear() {
        mData.clear();
        notifyDataSetChanged();
        return true;
    }

}
