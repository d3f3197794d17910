/*
 * Lets the user edit one link for the account returned by getCurrentAccountInfo. onCreate builds
 * the per-account preference key and fills the field from it. The menu item added in
 * onCreateOptionsMenu writes the trimmed text back under that same key and closes the screen.
 */
package com.solvevex.certified.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;

/**
 * 设置当前公众号的默认原文链接（阅读原文），按公众号保存在 SPUtils 的 "orignal_link_<wx_origin_id>"。
 */
public class OrignalLinlkActivity extends AppCompatActivity {

    private EditText etLink;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_orignal_link);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionBar.setElevation(0);
            }
        }

        // The key is computed once, so a save always goes under the account that was current when
        // the screen opened.
        key = "orignal_link_" + WebchatComponent.getCurrentAccountInfo().getWx_origin_id();
        etLink = (EditText) findViewById(R.id.et_link_address);
        // When nothing is stored yet, the "" default leaves the field empty.
        etLink.setText((String) SPUtils.get(this, key, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 10, 0, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Id 10 matches the item created in onCreateOptionsMenu. An empty field passes an
            // empty string to SPUtils.put.
            case 10:
                SPUtils.put(this, key, etLink.getText().toString().trim());
                ToastUtils.showToast(this, "保存成功");
                finish();
                break;
        }
        return true;
    }
}
