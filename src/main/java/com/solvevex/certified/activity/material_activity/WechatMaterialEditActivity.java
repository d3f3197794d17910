package com.solvevex.certified.activity.material_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.WechatMaterialEditAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 编辑公众号图文素材：列出素材中的文章，点击文章进入编辑
 */
public class WechatMaterialEditActivity extends AppCompatActivity {
    private ListView listView;
    private WechatMaterialEditAdapter mAdapter;
    private String media_id;
    private int count = 20;
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_wechat_material_edit);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        media_id = getIntent().getStringExtra("media_id");
        listView = (ListView) findViewById(R.id.lv_material_article);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editArticle(position);
            }
        });
        dialog = new LoadingDialog(this);
        loadMaterial(0);
    }

    /**
     * 编辑第position篇文章，文章内容通过SAVE_CONTENT传给编辑页
     */
    private void editArticle(int position) {
        JSONObject article = mAdapter.getItem(position);
        SPUtils.put(this, MyApplication.SAVE_CONTENT, article.toString());
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putInt("position", position);
        bundle.putString("media_id", media_id);
        bundle.putString("thumb_media_id", article.optString("thumb_media_id"));
        Intent it = new Intent(this, WechatMaterialAddActivity.class);
        it.putExtras(bundle);
        startActivityForResult(it, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            loadMaterial(0);
        }
    }

    /**
     * 从offset起逐页查找media_id对应的素材
     */
    private void loadMaterial(final int offset) {
        CurAccount account = WebchatComponent.getCurrentAccountInfo();
        if (account == null)
            return;
        dialog.showIndicator("正在加载...");
        WxbHttpComponent.getInstance().batchgetMaterialAction(offset, account.getAuth_id(), "news", count, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                JSONArray articles = null;
                int size = 0;
                try {
                    JSONObject resp = new JSONObject(response.body().string());
                    if (resp.getInt("errcode") == 0) {
                        JSONArray items = resp.getJSONObject("data").getJSONArray("item");
                        size = items.length();
                        for (int i = 0; i < size; i++) {
                            if (items.getJSONObject(i).getString("media_id").equals(media_id)) {
                                articles = items.getJSONObject(i).getJSONObject("content").getJSONArray("news_item");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONArray found = articles;
                final boolean more = size == count;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideIndicator();
                        if (found != null) {
                            mAdapter = new WechatMaterialEditAdapter(WechatMaterialEditActivity.this, found);
                            listView.setAdapter(mAdapter);
                        } else if (more) {
                            loadMaterial(offset + count);
                        } else {
                            ToastUtils.showToast(WechatMaterialEditActivity.this, "素材不存在");
                            finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
