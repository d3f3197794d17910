/*
 * Lets the user pick one of two options, each a row with an indicator image, and hands the pick
 * back to the caller. choose holds 1 for the ll_only_ads row and 2 for the ll_only_vedio row. The
 * "确定" menu item returns it as the "choose" extra with RESULT_OK, while the up arrow leaves
 * without setting a result.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;

public class OnlyVedioActivity extends AppCompatActivity{

    private ImageView ivonlyvedio;
    private ImageView ivonlyads;
    private LinearLayout llonlyvedio;
    private LinearLayout llonlyads;

    /**
     * Defaults to 1, so confirming without any tap returns the ll_only_ads option.
     */
    int choose=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_only_vedio);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        llonlyvedio = (LinearLayout) findViewById(R.id.ll_only_vedio);
        ivonlyvedio = (ImageView) findViewById(R.id.iv_only_vedio);
        llonlyads = (LinearLayout) findViewById(R.id.ll_only_ads);
        ivonlyads = (ImageView) findViewById(R.id.iv_only_ads);
        llonlyads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard skips repainting when the tapped row is already chosen; each branch
                // swaps the two indicator images so that one shows as selected and the other as
                // not selected.
                if (choose!=1){
                    choose=1;
                    ivonlyads.setImageResource(R.mipmap.mass_voice_selected);
                    ivonlyvedio.setImageResource(R.mipmap.mass_voice_not_selected);
                }
            }
        });
        llonlyvedio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (choose!=2){
                    choose=2;
                    ivonlyads.setImageResource(R.mipmap.mass_voice_not_selected);
                    ivonlyvedio.setImageResource(R.mipmap.mass_voice_selected);
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is the one onOptionsItemSelected checks for.
        MenuItem item = menu.add(0, 10, 0, "确定");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                // Reuses the launching intent as the result data, so its original extras go back
                // along with "choose".
                Intent intent=getIntent();
                intent.putExtra("choose",choose);
                setResult(RESULT_OK,intent);
                finish();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }
    protected void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to the Umeng analytics agent; the two calls are
        // paired across onResume and onPause.
        MobclickAgent.onResume(this);
    }
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
