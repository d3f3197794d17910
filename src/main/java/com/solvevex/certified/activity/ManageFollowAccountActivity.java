/*
 * Works in one of two modes, chosen by the id extra: moving one followed account into another
 * group, or managing groups by adding and deleting them. Both modes share the ListView, the
 * FollowGroupAdapter over groups, and a single menu item whose action depends on accountId.
 * Changes go through request, which runs a Request's send on a new thread; on errcode 0 it sets
 * AttentionFragment.Change_State and runs done on the main thread. loadGroups fetches the list
 * separately and leaves Change_State alone.
 */
package com.solvevex.certified.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.FollowGroupAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.AttentionFragment;
import com.solvevex.certified.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注公众号的分组。带 "id" 时为移动该公众号的分组（"group_id" 为当前分组，选中一个后确定），
 * 否则为分组管理：新建分组，删除选中的分组（默认第一个；其中的公众号回到未分组）。
 */
public class ManageFollowAccountActivity extends AppCompatActivity {
    /**
     * Non-null only in move mode, and every mode branch in this class tests it.
     */
    private String accountId;
    private ListView lv;
    private EditText etName;
    /**
     * Handed to the adapter at construction. deleteGroup and moveGroup read rows from it at the
     * adapter's chosen position, and addGroup uses its size as the insert index.
     */
    private ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
    private FollowGroupAdapter adapter;
    private boolean chosen = false;//移动分组时是否已选了分组

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_follow_account);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bar.setElevation(0);
            }
        }
        lv = (ListView) findViewById(R.id.lv_follow_account);
        etName = (EditText) findViewById(R.id.et_keyword_add);
        TextView tvTip = (TextView) findViewById(R.id.tv_keyword_num);
        accountId = getIntent().getStringExtra("id");
        if (accountId != null) {
            setTitle("移动分组");
            findViewById(R.id.ll_keyword_add).setVisibility(View.GONE);
            tvTip.setText("当前分组：" + getIntent().getStringExtra("group_name"));
            // Move mode hides the add row and passes the current group_id as a string; for
            // example, 7 becomes "7", and a missing extra gives "0".
            adapter = new FollowGroupAdapter(groups, getIntent().getIntExtra("group_id", 0) + "", this, 1);
        } else {
            setTitle("管理分组");
            etName.setHint("输入新分组名称");
            tvTip.setText("选中分组后可删除，分组中的公众号将移至未分组");
            // A canChoose extra equal to 1 selects adapter mode 0, and any other value selects
            // mode 2. No current group is passed.
            adapter = new FollowGroupAdapter(groups, "", this, getIntent().getIntExtra("canChoose", 0) == 1 ? 0 : 2);
            findViewById(R.id.tv_keyword_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGroup();
                }
            });
        }
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set on the first tap and never cleared, so moveGroup refuses to act only until
                // some group has been picked.
                chosen = true;
                adapter.setChoosePosition(position);
            }
        });
        loadGroups();
    }

    /**
     * Loads the groups off the main thread. group_num is the length of each group's accounts
     * array; for example, three accounts give "3".
     */
    private void loadGroups() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                try {
                    JSONArray data = WxbHttpComponent.getInstance().followAccountsGroup().getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("group_id", row.getString("group_id"));
                        map.put("group_name", row.getString("group_name"));
                        map.put("group_num", row.getJSONArray("accounts").length() + "");
                        list.add(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(list);
                    }
                });
            }
        }).start();
    }

    private void addGroup() {
        final String name = etName.getText().toString().trim();
        if ("".equals(name)) {
            ToastUtils.showToast(this, "请输入分组名称");
            return;
        }
        request(new Request() {
            @Override
            public JSONObject send() throws Exception {
                return WxbHttpComponent.getInstance().addFollowGroup(name);
            }

            @Override
            public void done(JSONObject result) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("group_id", result.optString("group_id"));
                map.put("group_name", name);
                map.put("group_num", "0");
                // Appends the new group at the end with zero accounts, using the server-assigned
                // group_id, instead of reloading.
                adapter.addData(map, groups.size());
                etName.setText("");
            }
        });
    }

    private void deleteGroup() {
        // There is nothing to delete before the groups load, or when the list is empty.
        if (groups.isEmpty()) {
            return;
        }
        // chosen is not checked here, so the target is whatever position the adapter currently
        // reports.
        final int pos = adapter.getChoosePosition();
        final HashMap<String, String> group = groups.get(pos);
        // group_id "0" is the ungrouped bucket. It is refused locally, before any dialog or
        // request.
        if ("0".equals(group.get("group_id"))) {
            ToastUtils.showToast(this, "未分组不能删除");
            return;
        }
        // pos and group are captured before the dialog, so confirming deletes the row that was
        // chosen when the menu item was pressed.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要删除分组" + group.get("group_name") + "吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request(new Request() {
                            @Override
                            public JSONObject send() throws Exception {
                                return WxbHttpComponent.getInstance().delFollowGroup(group.get("group_id"));
                            }

                            @Override
                            public void done(JSONObject result) {
                                // The row is removed locally, at the captured position, only after
                                // the server returns errcode 0.
                                adapter.removeData(pos);
                            }
                        });
                    }
                }).show();
    }

    private void moveGroup() {
        // Blocks the request until a group has been tapped at least once on this screen.
        if (!chosen) {
            ToastUtils.showToast(this, "请选择分组");
            return;
        }
        // The target group_id is read on the main thread before the worker thread starts.
        final String groupId = groups.get(adapter.getChoosePosition()).get("group_id");
        request(new Request() {
            @Override
            public JSONObject send() throws Exception {
                return WxbHttpComponent.getInstance().moveFollowGroup(accountId, groupId);
            }

            @Override
            public void done(JSONObject result) {
                ToastUtils.showToast(ManageFollowAccountActivity.this, "移动成功");
                // The activity closes only on success. On failure it stays open with the error
                // toast, so another group can be tried.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * send runs on the worker thread and may throw. done runs on the main thread and only ever
     * receives a response with errcode 0.
     */
    private interface Request {
        JSONObject send() throws Exception;

        void done(JSONObject result);
    }

    //请求在子线程，成功（errcode 0）后在主线程执行 done，并让关注页重新加载
    private void request(final Request request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    result = request.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONObject res = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A thrown exception leaves res null, and a response without errcode
                        // defaults to -1. Both fall through to the failure toast, which shows the
                        // server msg when there is one.
                        if (res != null && res.optInt("errcode", -1) == 0) {
                            AttentionFragment.Change_State = 1;
                            request.done(res);
                        } else {
                            ToastUtils.showToast(ManageFollowAccountActivity.this, res == null ? "操作失败" : res.optString("msg", "操作失败"));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is matched in onOptionsItemSelected. Its label is 确定 in move mode and 删除 in
        // manage mode.
        menu.add(0, 10, 0, accountId != null ? "确定" : "删除").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Dispatches by mode: move mode moves the account, and manage mode deletes the chosen
        // group.
        if (item.getItemId() == 10) {
            if (accountId != null) {
                moveGroup();
            } else {
                deleteGroup();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
