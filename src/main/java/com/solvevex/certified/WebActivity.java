/*
 * Shows an article in a WebView with JavaScript enabled, taking everything from intent extras. The
 * title extra sets the action bar, url is the page to load, and the optional headline, nick_name,
 * read_number, like_number and is_hot extras fill the info panel above the page. Up finishes the
 * activity.
 */
package com.solvevex.certified;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 文章详情：在 WebView 中打开 url，标题栏为 title；有 headline 时在上方显示文章标题和公众号，
 * 从文章列表打开（OnlyArticlePage）时再显示阅读数（爆文为阅读率）和点赞数。
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_web);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bar.setElevation(0);
            }
        }
        setTitle(getIntent().getStringExtra("title"));

        String headline = getIntent().getStringExtra("headline");
        if (headline != null) {
            findViewById(R.id.ll_web_info).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_web_headline)).setText(headline);
            ((TextView) findViewById(R.id.tv_web_nick)).setText(getIntent().getStringExtra("nick_name"));
        }
        // Only the presence of the OnlyArticlePage key matters, not its value. The read and like
        // views are filled whether or not a headline was given.
        if (getIntent().hasExtra("OnlyArticlePage")) {
            // is_hot is compared with the string "1". For example, is_hot "1" with read_number
            // "5000" shows "阅读率 5000", and any other is_hot value shows "阅读 5000".
            String read = "1".equals(getIntent().getStringExtra("is_hot")) ? "阅读率 " : "阅读 ";
            ((TextView) findViewById(R.id.tv_web_read)).setText(read + getIntent().getStringExtra("read_number"));
            ((TextView) findViewById(R.id.tv_web_like)).setText("点赞 " + getIntent().getStringExtra("like_number"));
        }

        WebView webView = (WebView) findViewById(R.id.wv_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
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
