/*
 * Lists the templates from one resource array, chosen by the "type" extra. The one saved for the
 * current account is highlighted, and a tapped template is saved under the same per-account key.
 * The saved value is the template text itself, so the highlight is found by matching that text
 * against the array.
 */
package com.solvevex.certified.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.TemplateAdapter;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 为当前公众号选择一种常用模板：type 1 关注引导，2 签名，3 原文引导。选中的模板按公众号保存在 SPUtils 的 "template_<type>_<wx_origin_id>"。
 */
public class SelectTemplateActivity extends AppCompatActivity {

    private TemplateAdapter adapter;
    private List<String> templates;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_select_template);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionBar.setElevation(0);
            }
        }

        // Any value other than 2 or 3, including a missing extra, falls back to the type-1 array
        // and title.
        int type = getIntent().getIntExtra("type", 1);
        int arrayId;
        if (type == 2) {
            setTitle("签名");
            arrayId = R.array.template_sign;
        } else if (type == 3) {
            setTitle("原文引导");
            arrayId = R.array.template_original;
        } else {
            setTitle("关注引导");
            arrayId = R.array.template_attention;
        }
        // Arrays.asList returns a fixed-size view, and this list is only read.
        templates = Arrays.asList(getResources().getStringArray(arrayId));
        // The type is part of the key, so the three kinds stay separate for one account. For
        // example, type 2 for account X is stored under "template_2_X".
        key = "template_" + type + "_" + WebchatComponent.getCurrentAccountInfo().getWx_origin_id();

        adapter = new TemplateAdapter(new ArrayList<String>(), this);
        adapter.addAllData(templates);
        // indexOf returns -1 when nothing is saved or the saved text is no longer in the array.
        // That -1 is passed straight to setSelectedPos.
        adapter.setSelectedPos(templates.indexOf(SPUtils.get(this, key, "")));

        ListView listView = (ListView) findViewById(R.id.lv_template);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPos(position);
                // The text is saved, not the position. Reordering the array keeps the highlight,
                // but changing a template's wording means indexOf no longer finds it. The screen
                // stays open, so the choice can be changed again.
                SPUtils.put(SelectTemplateActivity.this, key, templates.get(position));
                ToastUtils.showToast(SelectTemplateActivity.this, "设置成功");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
