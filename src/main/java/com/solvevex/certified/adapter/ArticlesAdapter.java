/*
 * Binds a list of article rows, each a string map, into article_item views and lets the user add
 * an article to a local temporary store. getView copies the row's fields into a ViewHolder, asks
 * the TempArticle DAO whether the url is already stored to choose the add icon and title color,
 * and attaches a click handler. The handler checks the DAO for a duplicate and for the
 * eight-article limit, then asks WxbHttpComponent for the article's info. Its callback saves a
 * TempArticle and posts the icon change, an "Article_Mix" broadcast and an analytics event to the
 * main looper. clear and addAllData replace or extend the backing list and refresh the view.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.TempArticle;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesAdapter extends BaseAdapter {
    /*
     * 文章列表
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Backing rows; every map must hold title, url, nick_name, read_number, like_number,
     * is_original, push_date and content_type, because getView calls toString on each and a
     * missing key throws NullPointerException.
     */
    private List<HashMap<String, String>> lvArticles;
    private List<String> list = null;
    private List<String> orignalList = null;
    private List<String> vedioList = null;
    private int tag = 0;
    private View actionBarView;
    /**
     * Chooses the analytics event sent after a successful add: 0 to 3 each map to their own event
     * name, and any other value sends none. It is set by the constructor and replaced by each
     * addAllData call.
     */
    private int sortTag;

    public ArticlesAdapter(Context context,
                           List<HashMap<String, String>> lvArticles, int sortTag) {
        super();
        mContext = context;
        this.lvArticles = lvArticles;
        mInflater = LayoutInflater.from(context);
        this.sortTag = sortTag;
    }

    public void setActionBarView(View actionBarView) {
        this.actionBarView = actionBarView;
    }

    @Override
    public int getCount() {
        // After clear this is 0, because clear swaps in a new empty list.
        return lvArticles.size();
    }

    @Override
    public Object getItem(int position) {
        // Row data is not returned here; it is reachable through the ViewHolder's hmData, which
        // the view carries as its tag.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, String> row = lvArticles.get(position);
        final String title = row.get("title").toString();
        // Strips the HTML escape so the stored key, the lookup and the request all use one form:
        // "a=1&amp;b=2" becomes "a=1&b=2". The TempArticle url and the queryForEq lookup must
        // match this unescaped value exactly.
        final String url = row.get("url").toString().replace("&amp;", "&");
        final String nickName = row.get("nick_name").toString();
        final String readNumber = row.get("read_number").toString();
        final String likeNumber = row.get("like_number").toString();
        final String is_original = row.get("is_original").toString();
        String pushTime = row.get("push_date").toString();
        final String content_type = row.get("content_type").toString();
        final ViewHolder holder;
        // A new view is inflated and its children looked up once; a recycled view brings back its
        // holder from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.article_item, null);
            holder = new ViewHolder();

            holder.ivAddIcon = (ImageView) convertView
                    .findViewById(R.id.add_icon);
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.article_title);
            holder.tvNickName = (TextView) convertView
                    .findViewById(R.id.nick_name);
            holder.tvReadTimes = (TextView) convertView
                    .findViewById(R.id.read_times);
            holder.tvLikeTimes = (TextView) convertView
                    .findViewById(R.id.good_times);
            holder.ivRead = (ImageView) convertView
                    .findViewById(R.id.iv_arc_read);
            holder.ivGood = (ImageView) convertView
                    .findViewById(R.id.iv_arc_good);
            holder.ivVedio = (ImageView) convertView
                    .findViewById(R.id.iv_arc_vedio);
            holder.tvArticleTime = (TextView) convertView
                    .findViewById(R.id.tv_article_time);
            holder.tvTag = (TextView) convertView
                    .findViewById(R.id.tv_original_tag);
            holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_material_item);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The holder is re-pointed at the current row on each bind, and the tag is set after both
        // branches so freshly inflated views get their holder too.
        holder.hmData = row;
        convertView.setTag(holder);

        // The icon is reset to "add" before the stored state is checked, so a recycled view does
        // not keep the "added" look of the row it showed before.
        holder.ivAddIcon.setImageResource(R.mipmap.article_add);
        list = new ArrayList<String>();
        if (list.contains(position + "")) {
            holder.ivAddIcon.setImageResource(R.mipmap.article_added);
            // On API 23 (M) and above the theme-aware getColor overload is used; older devices
            // fall back to the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_article_choose, null));
            } else {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_article_choose));
            }
        } else {
            holder.ivAddIcon.setImageResource(R.mipmap.article_add);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.timer_word_black, null));
            } else {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.timer_word_black));
            }
        }
        // Runs a database query on each bind: any stored TempArticle with this exact url switches
        // the icon to "added" and the title to the chosen color. A SQLException is only logged,
        // leaving the "add" state.
        try {
            List<TempArticle> tempList = DBHelper
                    .getHelper(MyApplication.getMyContext())
                    .getTempArticleDao().queryForEq("url", url);
            if (tempList.size() > 0) {
                for (int i = 0; i < tempList.size(); i++) {
                    TempArticle tempArticle = tempList.get(i);
                    if (tempArticle.getUrl().equals(url)) {
                        holder.ivAddIcon
                                .setImageResource(R.mipmap.article_added);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_article_choose, null));
                        } else {
                            holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_article_choose));
                        }
                    }
                }
            }
        } catch (SQLException e2) {
            e2.printStackTrace();
        }

        // The listener captures the final url, position and holder of this bind, so a click acts
        // on the url of the row that was bound last.
        holder.ivAddIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //已经存在 处理提示框
                    List<TempArticle> tempList = DBHelper
                            .getHelper(MyApplication.getMyContext())
                            .getTempArticleDao().queryForEq("url", url);
                    // A duplicate url raises an Exception whose message, "article already exists",
                    // reaches the outer catch and is shown as a toast.
                    if (tempList.size() > 0) {
                        throw new Exception("文章已存在");
                    }
                    //判断添加是否到达上线，最多可添加8篇
                    if (DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().countOf() > 7) {
                        throw new Exception("文章最多只能添加8篇");
                    } else {
                        // The fetch runs through WxbHttpComponent's callback; all UI work inside
                        // it is posted to the main looper rather than done directly.
                        WxbHttpComponent.getInstance().getArticleInfo(url,
                                new WxbHttpComponent.HttpCallback() {
                                    @Override
                                    public void exec(Response response) throws IOException {
                                        try {
                                            String res = response.body().string();
                                            JSONObject jsonbject = new JSONObject(res);

                                            // A non-zero base_resp.ret is treated as deleted
                                            // content; the JSONException carries the message the
                                            // inner catch shows as a toast.
                                            if (jsonbject.getJSONObject("base_resp")
                                                    .getInt("ret") != 0) {
                                                throw new JSONException("该内容已被发布者删除");
                                            }

                                            // The stored title comes from the response, not from
                                            // the list row; a missing field gives an empty title.
                                            String title = jsonbject.has("title") ? jsonbject.getString("title") : "";
                                            TempArticle tempArticle = new TempArticle();

                                            tempArticle.setTitle(title);

                                            tempArticle.setUrl(url);

                                            String coverUrl = jsonbject.has("cdn_url") ? jsonbject.getString("cdn_url") : "";

                                            // A missing or empty cdn_url is rejected with the same
                                            // deleted-content message, so no TempArticle is saved
                                            // without a cover url.
                                            if ("".equals(coverUrl)) {
                                                throw new JSONException("该内容已被发布者删除");
                                            }

                                            tempArticle.setCoverUrl(coverUrl);
                                            tempArticle.setCreateTime(System
                                                    .currentTimeMillis());
                                            // The record is written before any UI change, so the
                                            // stored url is what later binds and duplicate checks
                                            // find.
                                            DBHelper
                                                    .getHelper(mContext)
                                                    .getTempArticleDao()
                                                    .createOrUpdate(tempArticle);

                                            Handler mainHandle = new Handler(Looper.getMainLooper());
                                            mainHandle.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.ivAddIcon.setImageResource(R.mipmap.article_added);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_article_choose, null));
                                                    } else {
                                                        holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_article_choose));
                                                    }
                                                    list.add("" + position);
                                                    //添加到材料后是否更新混合
                                                    mContext.sendBroadcast(new Intent("Article_Mix"));

                                                    // sortTag selects which of four analytics events to
                                                    // log for this add.
                                                    if (sortTag == 0) {
                                                        MobclickAgent.onEvent(
                                                                mContext,
                                                                "AddtoComposition1");
                                                    } else if (sortTag == 1) {
                                                        MobclickAgent.onEvent(
                                                                mContext,
                                                                "AddtoComposition2");
                                                    } else if (sortTag == 2) {
                                                        MobclickAgent.onEvent(
                                                                mContext,
                                                                "AddtoComposition3");
                                                    } else if (sortTag == 3) {
                                                        MobclickAgent
                                                                .onEvent(
                                                                        mContext,
                                                                        "WZ_GJC_jiaruHCQ");
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            // JSON errors, a failing body read and the rejections
                                            // above all land here; a null message falls back to
                                            // "system error".
                                            final String errMsg = e.getMessage() != null ? e.getMessage() : "系统错误";

                                            Handler mainHandler = new Handler(Looper.getMainLooper());
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                    }

                } catch (final Exception e) {
                    // Handles the duplicate and limit rejections and any SQLException from the DAO
                    // calls, showing the message as a short toast.
                    final String errMsg = e.getMessage() != null ? e.getMessage() : "系统错误";

                    Handler mainHandle = new Handler(Looper.getMainLooper());
                    mainHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        orignalList = new ArrayList<String>();
        if (orignalList.contains(position + "")) {
            holder.tvTag.setVisibility(View.VISIBLE);
        } else {
            holder.tvTag.setVisibility(View.GONE);
        }
        // An is_original of "1" shows the original tag; any other value keeps the GONE state set
        // just above.
        if ("1".equals(is_original)) {
            holder.tvTag.setVisibility(View.VISIBLE);
            orignalList.add(position + "");
        }
        vedioList = new ArrayList<String>();
        if (vedioList.contains(position + "")) {
            holder.ivVedio.setVisibility(View.VISIBLE);
        } else {
            holder.ivVedio.setVisibility(View.GONE);
        }
        // A content_type of "1" shows the video icon; otherwise it stays hidden.
        if ("1".equals(content_type)) {
            holder.ivVedio.setVisibility(View.VISIBLE);
            vedioList.add(position + "");
        }
        // Only a value with exactly three dash-separated parts is shortened: "A-B-C" shows as
        // "B/C". Values like "A-B" or with no dash are shown as they are.
        if (pushTime.contains("-")) {
            String[] times = pushTime.split("-");
            if (times.length == 3) {
                holder.tvArticleTime.setText(times[1] + "/" + times[2]);
            } else {
                holder.tvArticleTime.setText(pushTime);
            }
        } else {
            holder.tvArticleTime.setText(pushTime);
        }

        holder.tvTitle.setText(title);
        holder.tvNickName.setText(nickName);
        holder.tvReadTimes.setText(readNumber);
        holder.tvLikeTimes.setText(likeNumber);

        // A read count containing "%" swaps the read icon for the hot icon.
        if (readNumber.contains(("%"))) {
            holder.ivRead.setImageResource(R.mipmap.icon_arc_hot);
        } else {
            holder.ivRead.setImageResource(R.mipmap.icon_arc_read);
        }
        return convertView;
    }

    /**
     * Caches one article_item's child views so recycled rows skip findViewById; hmData holds the
     * row bound last.
     */
    public static class ViewHolder {
        public ImageView ivAddIcon;
        public TextView tvTitle;
        public TextView tvNickName;
        public TextView tvReadTimes;
        public TextView tvLikeTimes;
        public ImageView ivRead;
        public ImageView ivGood;
        public TextView tvTag;
        public ImageView ivVedio;
        public HashMap<String, String> hmData;
        public TextView tvArticleTime;
        private RelativeLayout rlItem;
    }

    /**
     * A new list is assigned instead of clearing the old one, so the list passed to the
     * constructor keeps its rows.
     */
    public void clear() {
        lvArticles = new ArrayList<HashMap<String, String>>();
        notifyDataSetChanged();
    }

    /**
     * Appends to whichever list is current (the new one after clear) and replaces sortTag, so
     * later adds log under the new event. The result is the list's addAll value, which for an
     * ArrayList is false only when temp is empty.
     */
    public boolean addAllData(List<HashMap<String, String>> temp, int tag,
                              int sortTag) {
        this.sortTag = sortTag;
        this.tag = tag;
        boolean res = lvArticles.addAll(temp);
        notifyDataSetChanged();
        return res;
    }
}
