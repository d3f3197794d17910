/*
 * Lists the followed accounts of one group, reloading from the server on a worker thread each time
 * the screen resumes. onCreate sets up the list and a footer that shows load progress, and reads
 * group_id from the launching intent. onResume starts loadAccountData and reports the page start
 * to analytics; onPause reports the page end. loadAccountData installs a fresh empty adapter,
 * fetches rows, maps each one to a string map, and then on the main thread either fills the
 * adapter and removes the footer or turns the footer into an empty or failure message.
 */
package com.solvevex.certified.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.FollowAccountAdapter;
import com.solvevex.certified.api.WxbHttpComponent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowAccountActivity extends AppCompatActivity {
    private ListView lv;
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    private int page=0;
    private FollowAccountAdapter adapter;
    LinearLayout ll;
    TextView tv;

    /**
     * Replaced in onCreate by the intent extra, which is null when the launching intent lacks
     * "group_id", so "-1" holds only until then.
     */
    private String group_id="-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_follow_account);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // elevation只在5.0以上使用
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 去掉elevation
            bar.setElevation(0);
        }
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        lv= (ListView) findViewById(R.id.lv_follow_account);
        vFooterMore = inflater.inflate(R.layout.footer_more, null);
        tvLoadMore= (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress= (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
        // Hides three views of the shared layout that this screen does not fill.
        findViewById(R.id.ll_keyword_num).setVisibility(View.GONE);
        findViewById(R.id.tv_keyword_num).setVisibility(View.GONE);
        findViewById(R.id.v_keyword_num).setVisibility(View.GONE);
        group_id=getIntent().getStringExtra("group_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including a return from another screen, reloads the whole list from the
        // server.
        loadAccountData(page);
        MobclickAgent.onPageStart("GZ_WGZGZHGL");
        MobclickAgent.onResume(this);
    }



    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GZ_WGZGZHGL");
        MobclickAgent.onPause(this);

    }

    private void loadAccountData(int page){
        // The footer is removed after a successful load, so this adds it back at most once per
        // load.
        if (lv.getFooterViewsCount()==0){
            lv.addFooterView(vFooterMore);
        }
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        // A fresh empty adapter clears the old rows while the new fetch is pending.
        adapter=new FollowAccountAdapter(new ArrayList<HashMap<String, String>>(),new ArrayList<HashMap<String, String>>(), this);
        lv.setAdapter(adapter);

        //获取公众号列表
          new Thread(new Runnable() {
              @Override
              public void run() {
                  final ArrayList<HashMap<String,String>> alData=new ArrayList<>();
                  // Never filled here, so the adapter always gets an empty group list alongside
                  // the accounts.
                  ArrayList<HashMap<String, String>> groupData = new ArrayList<>();
                  try {
                      // A blocking call on this worker thread. Any exception, including a row
                      // missing one of the keys read below, ends in the failure message.
                      JSONArray data = WxbHttpComponent.getInstance().followAccountsHasGroup(group_id).getJSONArray("data");
                          if (data.length()>0){
                              JSONObject row;
                              for(int i=0;i<data.length();i++){
                                  row=data.getJSONObject(i);
                                  HashMap<String,String> map=new HashMap<>();
                                  map.put("id",row.getString("id"));
                                  map.put("name",row.getString("name"));
                                  map.put("group_id",row.getString("group_id"));
                                  // The server's "group" field is stored under the key group_name.
                                  map.put("group_name",row.getString("group"));
                                  // org.json returns the text "null" for a JSON null, and this
                                  // maps it to an empty weixin_id.
                                  if(!"null".equals(row.getString("weixin_id"))){
                                      map.put("weixin_id",row.getString("weixin_id"));
                                  }else{
                                      map.put("weixin_id","");
                                  }
                                  map.put("avatar",row.getString("avatar"));
                                  alData.add(map);
                              }
                          }
                      // The results are handed to the main thread, because the adapter and footer
                      // are views.
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {
                              if (alData.size()>0){

                                  adapter.setData(alData, groupData);
                                  // The footer comes off only when rows exist. With no rows it
                                  // stays and reads that there is no data.
                                  lv.removeFooterView(vFooterMore);
                                  adapter.notifyDataSetChanged();

                              }else{
                                  pbLoadProgress.setVisibility(View.GONE);
                                  tvLoadMore.setText("暂无数据.");
                              }
                          }

                      });

                 } catch (Exception e) {
                     e.printStackTrace();
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                         @Override
                         public void run() {
                             pbLoadProgress.setVisibility(View.GONE);
                             tvLoadMore.setText("加载失败");
                         }
                     });
                 }
              }
          }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen.
        if (item.getItemId()== android.R.id.home){
           finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
