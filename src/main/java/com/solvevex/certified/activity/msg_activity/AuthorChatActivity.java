package com.solvevex.certified.activity.msg_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.FaceConversionUtil;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与一个粉丝的对话：消息记录(下拉加载更早的)与文本回复。读过或回复过时以 RESULT_OK 返回，列表据此刷新
 */
public class AuthorChatActivity extends AppCompatActivity {
    private CurAccount account;
    private String openid;
    private String headimgurl;
    private PullToRefreshListView lvChat;
    private EditText etContent;
    private ChatAdapter adapter;
    //翻页游标，"" 为最新一页
    private String min_time = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bar != null) {
            bar.setElevation(0f);
        }
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_author_chat);
        openid = getIntent().getStringExtra("id");
        headimgurl = getIntent().getStringExtra("headimgurl");
        account = getIntent().getParcelableExtra("account");
        setTitle(getIntent().getStringExtra("nick_name"));

        lvChat = (PullToRefreshListView) findViewById(R.id.lv_chat);
        etContent = (EditText) findViewById(R.id.et_chat_content);
        adapter = new ChatAdapter();
        lvChat.setAdapter(adapter);
        lvChat.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvChat.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessage();
            }
        });
        findViewById(R.id.tv_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        loadMessage();
    }

    /**
     * 加载一页消息；最新一页替换列表并滚到底部，更早的页加在前面
     */
    private void loadMessage() {
        final boolean first = "".equals(min_time);
        WxbHttpComponent.getInstance().getFansMessageAction(account.getWx_origin_id(), openid, min_time, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    final List<JSONObject> list = new ArrayList<JSONObject>();
                    if (json.getInt("errcode") == 0) {
                        JSONArray data = json.getJSONArray("data");
                        //服务器新的在前，显示时旧的在上
                        for (int i = data.length() - 1; i >= 0; i--) {
                            list.add(data.getJSONObject(i));
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lvChat.onRefreshComplete();
                            if (json.optInt("errcode", -1) != 0) {
                                Toast.makeText(AuthorChatActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (first) {
                                adapter.messages.clear();
                                setResult(RESULT_OK);
                            }
                            adapter.messages.addAll(0, list);
                            adapter.notifyDataSetChanged();
                            min_time = json.optString("min_time");
                            if (list.isEmpty()) {
                                lvChat.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                            ListView listView = lvChat.getRefreshableView();
                            listView.setSelection(first ? adapter.getCount() : list.size());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendText() {
        final String content = etContent.getText().toString();
        if (TextUtils.isEmpty(content.trim())) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(openid);
        WxbHttpComponent.getInstance().sendTextMsgAction(ids, account.getWx_origin_id(), content, 0, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("errcode", -1) == 0) {
                                etContent.setText("");
                                //通知消息列表
                                sendBroadcast(new Intent("MessageFragment"));
                                //重新加载最新一页，显示刚发出的消息
                                min_time = "";
                                lvChat.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                loadMessage();
                            } else {
                                Toast.makeText(AuthorChatActivity.this, "发送失败 " + json.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 10, Menu.NONE, "资料").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Intent intent = new Intent(this, AuthorFansInfoActivity.class);
            intent.putExtra("id", openid);
            intent.putExtra("account", account);
            startActivity(intent);
        }
        return true;
    }

    class ChatAdapter extends BaseAdapter {
        List<JSONObject> messages = new ArrayList<JSONObject>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AuthorChatActivity.this).inflate(R.layout.item_chat_message, parent, false);
            }
            JSONObject msg = messages.get(position);
            String type = msg.optString("msg_type");
            String content;
            if ("image".equals(type)) {
                content = "[图片]";
            } else if ("voice".equals(type)) {
                content = "[语音]";
            } else if ("video".equals(type) || "shortvideo".equals(type)) {
                content = "[视频]";
            } else {
                content = msg.optString("msg_content");
            }
            ((TextView) convertView.findViewById(R.id.tv_chat_time)).setText(
                    ToolUtil.formatDataTime(msg.optLong("msg_create_time"), "MM-dd HH:mm"));
            //粉丝发的在左，公众号回复的在右
            boolean fromFans = openid.equals(msg.optString("sender"));
            View llFans = convertView.findViewById(R.id.ll_chat_fans);
            TextView tvReply = (TextView) convertView.findViewById(R.id.tv_chat_reply);
            llFans.setVisibility(fromFans ? View.VISIBLE : View.GONE);
            tvReply.setVisibility(fromFans ? View.GONE : View.VISIBLE);
            if (fromFans) {
                WebchatComponent.displayRoundImage(AuthorChatActivity.this, (ImageView) convertView.findViewById(R.id.iv_chat_head),
                        headimgurl, R.mipmap.icon_user, R.mipmap.icon_user, 10);
                ((TextView) convertView.findViewById(R.id.tv_chat_fans)).setText(
                        FaceConversionUtil.getInstace().getExpressionString(AuthorChatActivity.this, content));
            } else {
                tvReply.setText(FaceConversionUtil.getInstace().getExpressionString(AuthorChatActivity.this, content));
            }
            return convertView;
        }
    }
}
