/*
 * Shows the current WeChat account's image materials in a paged grid and returns the picked images
 * to the caller. Each onResume resets to page 1 with no adapter, so loadImages builds a new
 * adapter and shows the indicator. Scrolling to the last item while idle fetches the next page and
 * appends it. A SELECT_IMAGE_COUNT broadcast relabels the confirm text with the selection count,
 * and tapping that text puts the selected CDN URLs and file ids on the launching intent and
 * finishes with RESULT_OK.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.SelectWeixinPictureAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.entity.WeixinPicture;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WechatImageActivity extends AppCompatActivity {
    private TextView mImageCount;
    private TextView mChooseDir;
    private GridView gridView;
    private SelectWeixinPictureAdapter mAdapter;
    /**
     * The launching intent, reused as the result intent.
     */
    private Intent it;
    /**
     * 1-based page number, reset to 1 on resume and incremented by the scroll listener before each
     * further load.
     */
    private int page;
    /**
     * Page size, used for the offset and the request. Page 3 gives offset (3 - 1) * 24 = 48.
     */
    private int count = 24;
    /**
     * Pictures parsed from the most recent page only; each non-empty response replaces it before
     * it is appended to the adapter.
     */
    private List<WeixinPicture> data;
    private Gson gson;
    /**
     * Index of the last visible grid cell, updated by onScroll and compared with the adapter's
     * last position.
     */
    private int lastItemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_select_picture);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        initView();
        setView();
        it = getIntent();
        // True whenever the extra exists, whatever its value; passed to the adapter when it is
        // created.
        single = it.hasExtra("single");
        gson = new Gson();
        //广播
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SELECT_IMAGE_COUNT");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void initView() {
        //图片列表
        gridView = (GridView) findViewById(R.id.id_gridView);
        //选择文件名
        mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
        //图片总张数
        mImageCount = (TextView) findViewById(R.id.id_total_count);
        mChooseDir.setVisibility(View.GONE);
    }

    private void setView() {
        mImageCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming needs at least one selection; otherwise a prompt toast is shown and
                // the screen stays open.
                if (mAdapter != null && mAdapter.getSelectedImages().size() > 0) {
                    List<String> cdnurls = mAdapter.getSelectedImages();
                    List<String> fileIds = mAdapter.getFileIds();
                    it.putStringArrayListExtra("cdn_url", (ArrayList<String>) cdnurls);
                    it.putStringArrayListExtra("file_id", (ArrayList<String>) fileIds);
                    setResult(RESULT_OK, it);
                    finish();
                } else
                    ToastUtils.showToast(WechatImageActivity.this, "请选择要添加的图片~");
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page when scrolling stops with the final cell visible. With 24
                // cells, first visible 15 and 9 visible, lastItemIndex is 23, equal to 24 - 1, so
                // page goes to 2 and the request uses offset 24.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mAdapter != null && lastItemIndex == mAdapter.getCount() - 1){
                    page ++;
                    loadImages(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetData();
        // Page start and resume are reported to the analytics agent, matched by the end and pause
        // calls in onPause.
        MobclickAgent.onPageStart("FM_CWXSCKXZ");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FM_CWXSCKXZ");
        MobclickAgent.onPause(this);
    }

    BroadcastReceiver mBroadcastReceiver;

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SELECT_IMAGE_COUNT".equals(intent.getAction())) {
                int count = intent.getIntExtra("count", 0);
                // A count above zero gives the highlight color and text like （3）确定; zero or a
                // missing extra restores the grey plain label.
                if (count > 0) {
                    mImageCount.setTextColor(ToolUtil.getResourceColor(WechatImageActivity.this, R.color.gobal_color));
                    mImageCount.setText("（" + count + "）确定");
                } else {
                    mImageCount.setTextColor(ToolUtil.getResourceColor(WechatImageActivity.this, R.color.color_button_not));
                    mImageCount.setText("确定");
                }
            }
        }
    }

    public void resetData() {
        page = 1;
        // Clearing the adapter makes loadImages build a new, empty one, so every resume starts
        // over from page 1 without the old pictures.
        gridView.setAdapter(null);
        mImageCount.setTextColor(ToolUtil.getResourceColor(this, R.color.color_button_not));
        mImageCount.setText("确定");
        loadImages(page);
    }

    private void loadImages(final int page) {
        final CurAccount account = WebchatComponent.getCurrentAccountInfo();
        // With no current account nothing is requested.
        if (account != null) {
            final LoadingDialog dialog = new LoadingDialog(this);
            // A new adapter and the visible indicator come only when the grid has none, which is
            // after resetData; later pages reuse the adapter and append to it.
            if (gridView.getAdapter() == null) {
                dialog.showIndicator();
                mAdapter = new SelectWeixinPictureAdapter(this,
                        new ArrayList<WeixinPicture>(), R.layout.grid_item, single);
                gridView.setAdapter(mAdapter);
            }
            int offset = (page - 1) * count;
            WxbHttpComponent.getInstance().batchgetMaterialAction(offset, account.getAuth_id(),
                    "image", count, new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            try {
                                final JSONObject resp = new JSONObject(response.body().string());
                                // A non-zero errcode is thrown with the server msg and lands in
                                // the same catch as parse errors, which hides the indicator and
                                // shows a load-failure toast.
                                if (resp.getInt("errcode") == 0) {
                                    final JSONArray items = resp.getJSONObject("data").getJSONArray("item");
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Only the first page showed the indicator, so only
                                                // its success hides it.
                                                if (page == 1)
                                                    dialog.hideIndicator();
                                                // An empty page adds nothing, and the page number
                                                // stays advanced.
                                                if (items.length() > 0) {
                                                    data = new ArrayList<>();
                                                    for (int i = 0; i < items.length(); i++) {
                                                        data.add(gson.fromJson(items.getJSONObject(i).toString(), WeixinPicture.class));
                                                    }
                                                    mAdapter.addData(data);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else
                                    throw new Exception(resp.optString("msg"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.hideIndicator();
                                        ToastUtils.showToast(WechatImageActivity.this, "加载失败");
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the options menu is shown; no items are added here.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Home closes the screen; any other item is consumed without action.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = true;
        }
        return ret;
    }

    boolean single;
}
