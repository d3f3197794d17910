/*
 * Shows the common-template settings for the current account. It builds a heading from the
 * account's name and optional alias. Each row logs an analytics event and then opens a screen:
 * three rows open SelectTemplateActivity with a "type" extra, and the link row opens the link
 * screen. The up arrow finishes the screen, and onResume and onPause bracket an analytics page
 * session under the same page name.
 */
package com.solvevex.certified.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;

public class SetTemplateActivity extends AppCompatActivity {
    private TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.initSystemBar(this,R.color.gobal_color);

        setContentView(R.layout.activity_set_template);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, the action bar's elevation is set to 0 so it casts no shadow.
            actionBar.setElevation(0);
        }

        setView();

    }

    private void setView() {

        CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();

        tv = (TextView) findViewById(R.id.tv_template_name);
        String alias = "";
        // The alias is shown in full-width parentheses only when it is not empty. For example,
        // name "N" with alias "x" gives "为N（x）设置常用模板".
        if (!curAccount.getWx_alias().equals("")) {
            alias = "（" + curAccount.getWx_alias() + "）";
        }
        tv.setText("为" + curAccount.getName() + alias + "设置常用模板");


        findViewById(R.id.tv_attention_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SetTemplateActivity.this,"CommonTemplates_Attention");
                Intent intent = new Intent(SetTemplateActivity.this, SelectTemplateActivity.class);
                // Type 1 is the attention guide, 2 the signature and 3 the original guide.
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SetTemplateActivity.this,"CommonTemplates_Signature");
                Intent intent = new Intent(SetTemplateActivity.this, SelectTemplateActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_original_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SetTemplateActivity.this,"CommonTemplates_Original");
                Intent intent = new Intent(SetTemplateActivity.this, SelectTemplateActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
            }
        });

        // The link row opens a different screen and sends no "type" extra.
        findViewById(R.id.tv_link_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SetTemplateActivity.this,"CommonTemplates_Link");
                Intent intent = new Intent(SetTemplateActivity.this, OrignalLinlkActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcess;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
            // screen.
            case android.R.id.home:
                finish();
                isProcess = true;
                break;
            default:
                isProcess = super.onOptionsItemSelected(item);
                break;
        }
        return isProcess;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name must match the onPageEnd call in onPause so the analytics session is
        // paired.
        MobclickAgent.onPageStart("CommonTemplatesPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CommonTemplatesPage");
        MobclickAgent.onPause(this);
    }
}
