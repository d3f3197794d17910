/*
 * Displays a JSONArray of multi-article materials, each row laying its content.news_item articles
 * into eight fixed slots and hiding unused slots. Tapping a visible slot opens WebActivity with
 * that article's URL, title and the current account's name. Each row's media_id is kept in its
 * preview and send button tags. Preview passes the media_id to PreviewMaterialActivity. Send asks
 * for confirmation, then posts the media_id as an "mpnews" send for the current account, showing a
 * loading indicator until the response is handled on the main looper. addAllData and removeAllItem
 * change the data without notifying observers.
 */
package com.solvevex.certified.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.R;
import com.solvevex.certified.WebActivity;
import com.solvevex.certified.activity.material_activity.PreviewMaterialActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.SureDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MassImgtxtAdpter extends BaseAdapter {
    /**
     * May become null if the constructor is given null. getCount then reports 0.
     */
    private JSONArray mData = new JSONArray();
    private Context mContext;
    /**
     * These are slot-indexed id tables: index i is article slot i, from 0 to 7. Slots 0 and 1 have
     * no divider, so their entries are 0 and are never looked up. Divider views are stored from
     * slot 2 on, which puts slot i at list index i - 2.
     */
    private int[] divider = new int[] { 0, 0, R.id.mass_imgtxt_divider3,
            R.id.mass_imgtxt_divider4, R.id.mass_imgtxt_divider5,
            R.id.mass_imgtxt_divider6, R.id.mass_imgtxt_divider7,
            R.id.mass_imgtxt_divider8 };
    /**
     * The slot tables are ordered slot 0 to slot 7, matching the eight article blocks in the item
     * layout.
     */
    private int[] articleRelativeLayoutIds = new int[] { R.id.mass_article1,
            R.id.mass_article2, R.id.mass_article3, R.id.mass_article4,
            R.id.mass_article5, R.id.mass_article6, R.id.mass_article7,
            R.id.mass_article8 };
    private int[] articleImageIds = new int[] { R.id.mass_imgtxt_image1,
            R.id.mass_imgtxt_image2, R.id.mass_imgtxt_image3,
            R.id.mass_imgtxt_image4, R.id.mass_imgtxt_image5,
            R.id.mass_imgtxt_image6, R.id.mass_imgtxt_image7,
            R.id.mass_imgtxt_image8 };
    private int[] articleTitleIds = new int[] { R.id.mass_imgtxt_text1,
            R.id.mass_imgtxt_text2, R.id.mass_imgtxt_text3,
            R.id.mass_imgtxt_text4, R.id.mass_imgtxt_text5,
            R.id.mass_imgtxt_text6, R.id.mass_imgtxt_text7,
            R.id.mass_imgtxt_text8 };

    public MassImgtxtAdpter(Context ctx, JSONArray data) {
        mData = data;
        mContext = ctx;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null when the position is out of range or the element is not a JSON object.
        JSONObject object = null;
        try {
            object = mData.getJSONObject(position);
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Swaps in a new empty array without notifying observers, so the list keeps its old rows until
     * notifyDataSetChanged runs.
     */
    public void removeAllItem() {
        mData = null;
        mData = new JSONArray();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each list holds child views in slot order. lLayout, lIvCoverImage and lTvTitle have eight
     * entries, and lIvDivider has six.
     */
    public class ViewHolder implements Cloneable {
        public LinearLayout btns;
        public LinearLayout btnPreview;
        public LinearLayout btnSend;
        private ImageView ivSend;
        public List<View> lIvDivider = new ArrayList<View>();
        public List<RelativeLayout> lLayout = new ArrayList<RelativeLayout>();
        public List<ImageView> lIvCoverImage = new ArrayList<ImageView>();
        public List<TextView> lTvTitle = new ArrayList<TextView>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.fragment_mass_imgtxt_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.btns = (LinearLayout) convertView
                        .findViewById(R.id.btns);
                viewHolder.btnPreview = (LinearLayout) convertView
                        .findViewById(R.id.btn_preview);
                viewHolder.btnSend = (LinearLayout) convertView
                        .findViewById(R.id.btn_send);

                viewHolder.ivSend = (ImageView) convertView
                        .findViewById(R.id.iv_manage_send);
                // Fills the lists in slot order, so index i of the layout, image and title lists
                // is slot i.
                int count = 8;
                for (int i = 0; i < count; i++) {
                    if (i >= 2) {
                        viewHolder.lIvDivider
                                .add(convertView.findViewById(divider[i]));
                    }
                    viewHolder.lLayout
                            .add((RelativeLayout) convertView
                                    .findViewById(articleRelativeLayoutIds[i]));
                    viewHolder.lIvCoverImage
                            .add((ImageView) convertView
                                    .findViewById(articleImageIds[i]));
                    viewHolder.lTvTitle.add((TextView) convertView
                            .findViewById(articleTitleIds[i]));
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Each row is expected to carry content.news_item as an array and a top-level
            // media_id. A missing key throws into the catch at the end of this method.
            final JSONObject row = mData.getJSONObject(position);
            // 本图文的图文数据
            JSONArray multiItem = row.getJSONObject("content").getJSONArray(
                    "news_item");
            // The account is read once per bind. Its name goes to every article page opened from
            // this row, and the whole object goes to the send action.
            final CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();

            // 每图文最多8篇文章
            for (int i = 0; i < 8; i++) {
                // 有可显示的图文
                if (i < multiItem.length()) {
                    JSONObject article = multiItem.getJSONObject(i);
                    // The title is HTML-entity-decoded before display and before it is passed to
                    // the web page. A missing title becomes "".
                    final String title = article.has("title") ? ToolUtil
                            .htmlspecialcharsDecode(article.getString("title"))
                            : "";
                    viewHolder.lLayout.get(i).setVisibility(View.VISIBLE);
                    viewHolder.lTvTitle.get(i).setText(title);
                    if (i >= 2) {
                        viewHolder.lIvDivider.get(i - 2).setVisibility(
                                View.VISIBLE);
                    }
                    // 显示图片
                    WebchatComponent.displayImage(
                            mContext,
                            viewHolder.lIvCoverImage.get(i),
                            article.optString("thumb_url"),
                            (i == 0 ? R.mipmap.article_default_big
                                    : R.mipmap.article_default),
                            R.mipmap.article_default);

                    // 文章链接地址
                    final String url = article.has("url") ? article
                            .getString("url") : "";
                    // 公众号名称
                    final String nickName = curAccount.getName();
                    // 每篇文章的点击操作
                    viewHolder.lLayout.get(i).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", "详情");
                                    bundle.putString("url", url);
                                    bundle.putString("headline", title);
                                    bundle.putString("nick_name", nickName);
                                    Intent it = new Intent(mContext,
                                            WebActivity.class);
                                    it.putExtras(bundle);
                                    mContext.startActivity(it);
                                }

                            });
                }
                //没有文章可显示
                else {
                    if (i >= 2) {
                        viewHolder.lIvDivider.get(i - 2).setVisibility(View.GONE);
                    }
                    // Hidden slots also lose their text and bitmap, so a recycled view does not
                    // keep a previous row's content.
                    viewHolder.lLayout.get(i).setVisibility(View.GONE);
                    viewHolder.lTvTitle.get(i).setText("");
                    viewHolder.lIvCoverImage.get(i).setImageBitmap(null);
                }
            }

            /////只有单篇图文的时候调整布局上边距
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The button bar gets a 30-pixel top margin only when the row has exactly one article.
            // Otherwise the margin is zero.
            if(multiItem.length() == 1){
                layoutParams.setMargins(0, 30, 0, 0);
            }else{
                layoutParams.setMargins(0, 0, 0, 0);
            }
            viewHolder.btns.setLayoutParams(layoutParams);
            // The media_id travels in the button tags. previewMaterial reads it back from
            // btnPreview, and the send listener reads it from the clicked view.
            viewHolder.btnPreview.setTag(row.getString("media_id"));
            viewHolder.btnPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previewMaterial(viewHolder);
                }
            });
            viewHolder.btnSend.setTag(row.getString("media_id"));
            viewHolder.btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageSend((String)v.getTag(),curAccount);
                }
            });
        } catch (Exception e) { }
        return convertView;
    }
    /**
     * Appends each element in order. If one is not a JSON object, the ones before it stay appended
     * and the result is false. Observers are not notified.
     */
    public boolean addAllData(JSONArray data){
        boolean isFlag = false;
        try {
            for (int i = 0 ; i < data.length() ; i++){
                mData.put(data.getJSONObject(i));
            }
            isFlag = true;
        }catch (Exception e){}
        return  isFlag;
    }

    //群发图文
    private void messageSend(final String appId,final CurAccount curAccount) {
        try {
            // Requires the context to be an Activity. The request is made only after the user
            // confirms in the dialog.
            SureDialog.showNotice((Activity) mContext, "确定",
                    "1.若此篇素材中的图文开启了留言，群发后会自动关闭此篇素材里的留言<br/>2.若群发的图文中有与微信原创库中的文章相似，将自动替换成原文章内容，且系统将会自动为文章注明转载来源，是否仍然要群发？",
                    new SureDialog.Callback() {
                        @Override
                        public void exec() throws IOException {
                            // The indicator is shown before the request and hidden only inside the
                            // main-looper runnables below.
                            final LoadingDialog dialog = new LoadingDialog(mContext);
                            dialog.showIndicator("正在群发...");
                            WxbHttpComponent.getInstance().sendMaterialAction(
                                    curAccount.getAuth_id(),
                                    appId,
                                    "mpnews",
                                    new WxbHttpComponent.HttpCallback() {
                                        @Override
                                        public void exec(Response response) throws IOException {
                                            try {
                                                JSONObject jsonObject = new JSONObject(
                                                        response.body().string());
                                                // errcode 0 means success. Otherwise the toast joins
                                                // msg and the code with no separator, e.g. an empty
                                                // msg and errcode 1 give "群发失败 1".
                                                final int ret = jsonObject
                                                        .getInt("errcode");
                                                final String msg = jsonObject
                                                        .has("msg") ? jsonObject
                                                        .getString("msg") : "";
                                                new Handler(Looper
                                                        .getMainLooper())
                                                        .post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialog.hideIndicator();
                                                                if (ret == 0) {
                                                                    ToastUtils.showToast(
                                                                            mContext,
                                                                            "群发成功");
                                                                } else {
                                                                    ToastUtils.showToast(
                                                                            mContext,
                                                                            "群发失败 "
                                                                                    + msg
                                                                                    + ret);
                                                                }
                                                            }
                                                        });
                                            } catch (JSONException e) {
                                                // An unparseable body or a missing errcode still
                                                // hides the indicator and shows the generic failure
                                                // toast.
                                                e.printStackTrace();
                                                new Handler(Looper
                                                        .getMainLooper())
                                                        .post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialog.hideIndicator();
                                                                ToastUtils.showToast(
                                                                        mContext,
                                                                        "群发失败");
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            // Failures while showing the dialog, such as a context that is not an Activity, are
            // only printed.
            e.printStackTrace();
        }
    }

    /**
     * 预览素材
     * @param viewHolder
     */
    private void previewMaterial(ViewHolder viewHolder){
        Intent intent = new Intent(mContext, PreviewMaterialActivity.class);
        // The media_id is passed under the extra key "appId".
        intent.putExtra("appId",(String)viewHolder.btnPreview.getTag());
        mContext.startActivity(intent);
    }
}
