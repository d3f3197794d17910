package com.solvevex.certified.activity.material_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.entity.MaterialArticles;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.view.RichEditor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑公众号图文素材的正文
 * 文章由SAVE_CONTENT传入，完成后通过MaterialArticles发回，并返回type、position和原文链接
 */
public class WechatMaterialContentActivity extends ContentEditorActivity {
    private JSONObject article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            article = new JSONObject((String) SPUtils.get(this, MyApplication.SAVE_CONTENT, "{}"));
        } catch (JSONException e) {
            article = new JSONObject();
        }
        SPUtils.remove(this, MyApplication.SAVE_CONTENT);
        mEditor.setHtml(changeVedio(article.optString("content")).replace("data-src", "src"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 10, 0, "完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 10) {
            return super.onOptionsItemSelected(item);
        }
        mEditor.execGetHtml(new RichEditor.Callback() {
            @Override
            public void exec(String html) {
                if (html == null || "".equals(html)) {
                    ToastUtils.showToast(WechatMaterialContentActivity.this, "正文内容不能为空");
                    return;
                }
                try {
                    article.put("content", returnVedio(html));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new MaterialArticles(article.toString()));
                Intent it = getIntent();
                if (!"".equals(articleLink)) {
                    it.putExtra("articleLink", articleLink);
                }
                setResult(RESULT_OK, it);
                finish();
            }
        });
        return true;
    }
}
