/*
 * Shows one help entry in a WebView, either by loading a remote page or by rendering HTML text
 * passed in the launching Intent. The mode depends only on whether the Intent has a "url" extra.
 * With it, the "title" extra becomes the toolbar title and the in-page title view is hidden.
 * Without it, the "content" HTML is rendered, the "title" is shown in the page and a feedback menu
 * item is added. The same test drives the Umeng page start and end calls in onResume and onPause,
 * which must stay paired.
 */
package com.solvevex.certified.activity.othactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;

public class HelpDetailsActivity extends AppCompatActivity {

    TextView tvTitle;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_invest_ads);
        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            bar.setElevation(0);
        }

        tvTitle = ((TextView) findViewById(R.id.tv_inverst_ads));
        webView = ((WebView) findViewById(R.id.wv_introduce_function));
        // JavaScript, DOM storage and database storage are turned on so scripted help pages can
        // run. File access is turned off, and on API 16 and later file URLs also may not read
        // other files or other origins.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }


        String title = getIntent().getStringExtra("title");
        // Only the presence of the url extra picks the mode, not its value. onCreateOptionsMenu,
        // onResume and onPause repeat the same test, so all four agree on the mode.
        if (getIntent().hasExtra("url")){
            tvTitle.setVisibility(View.GONE);
            setTitle(title);
            String url = getIntent().getStringExtra("url");
            // Only http and https addresses are loaded. A null url or any other scheme leaves the
            // WebView blank, while the toolbar title is still set.
            if (isWebUrl(url)) {
                webView.loadUrl(url);
            }
        }else{
            String content = getIntent().getStringExtra("content");
            tvTitle.setText(title);
            // A null base URL gives the HTML no origin of its own. If there is no content extra,
            // the page renders empty.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The feedback item (id 10) is offered only in HTML-content mode. In URL mode the menu
        // stays empty, but true still shows it.
        if (!getIntent().hasExtra("url")) {
            menu.add(0, 10, 0, "反馈").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        // Home is the up arrow enabled in onCreate and closes the screen. Any other item id opens
        // the feedback screen and then defers to the superclass for the return value.
        if (itemId == android.R.id.home) {
            finish();
            result = true;
        } else {
            startActivity(new Intent(this, CommentAndFeedbackActivity.class));
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    //----------- 友盟统计 开始 ------------
    @Override
    protected void onResume() {
        super.onResume();
        // Each of the four tracked help-center addresses maps to its own page name. onPause must
        // end the same name, so adding an address means adding a matching branch in both methods.
        if (getIntent().hasExtra("url")) {
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/sell")) {
                MobclickAgent.onPageStart("ZFanlizhanshi");
            }
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/buy")) {
                MobclickAgent.onPageStart("CKqitarenDFSY");
            }
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/helpsell")) {
                MobclickAgent.onPageStart("DFCZBZ");
            }
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/helpbuy")) {
                MobclickAgent.onPageStart("ZFCZAL");
            }
        }
        // The activity-level session call runs in both modes, after any page start.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getIntent().hasExtra("url")) {
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/sell")){
                MobclickAgent.onPageEnd("ZFanlizhanshi");
            }
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/buy")){
                MobclickAgent.onPageEnd("CKqitarenDFSY");
            }
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/helpsell")){
                MobclickAgent.onPageEnd("DFCZBZ");
            }
            if (getIntent().getStringExtra("url").equals("http://m.helpcenter.example/index/helpbuy")){
                MobclickAgent.onPageEnd("ZFCZAL");
            }
        }
        // Pairs with onResume: page ends come before the activity-level pause, mirroring the start
        // order.
        MobclickAgent.onPause(this);
    }
    //----------- 友盟统计 结束 ------------
}
