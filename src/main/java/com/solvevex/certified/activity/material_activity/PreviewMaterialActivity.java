/*
 * Sends a preview of material to one or more accounts typed as a comma-separated list, and keeps a
 * history of accounts that received one. The history is a single comma-joined string in
 * SharedPreferences under SEARCH_HISTORY. getSearchHistory reads it, saveSearchHistory and
 * deleteHistory rewrite it, and initSearchView shows it; tapping a row appends it to the input and
 * long-pressing offers deletion. The send menu item goes, through an optional notice dialog, to
 * setPreview, which issues one request per account through preview. Each successful reply, handled
 * on the main thread, saves that account and clears the input.
 */
package com.solvevex.certified.activity.material_activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.view.dialog.NoLongerRemindDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PreviewMaterialActivity extends AppCompatActivity {

    private LinearLayout llHistory;
    private ListView lvHistory;
    private EditText etAccount;
    private ImageView ivClean;

    /**
     * Largest number of entries read back for display; it also caps what deleteHistory writes
     * back.
     */
    private int History_Size = 20;
    private String SEARCH_HISTORY = "preview_history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_preview_material);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        initView();

    }

    private void initView() {
        llHistory = (LinearLayout) findViewById(R.id.ll_preview_history);
        lvHistory = (ListView) findViewById(R.id.lv_preview_history);
        etAccount = (EditText) findViewById(R.id.et_preview);
        ivClean = (ImageView) findViewById(R.id.iv_clean_preview);

        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the input holds text.
                if (!TextUtils.isEmpty(s.toString())) {
                    ivClean.setVisibility(View.VISIBLE);
                } else {
                    ivClean.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The history panel starts visible only if a history key has been stored; saving later
        // changes neither this visibility nor the list contents.
        if (SPUtils.contains(this, SEARCH_HISTORY)) {
            llHistory.setVisibility(View.VISIBLE);
            initSearchView();
        } else {
            llHistory.setVisibility(View.GONE);
        }

        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccount.setText("");
            }
        });

        lvHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PreviewMaterialActivity.this);
                // The prompt asks whether to delete that account; only "是" calls deleteHistory
                // with the row position.
                builder.setMessage("是否删除该微信号？");
                builder.setTitle("提示");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteHistory(position);
                    }
                });

                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                // The long press is consumed, so no item click follows it.
                return true;
            }
        });
    }

    //删除搜索历史记录
    private void deleteHistory(int position) {
        // position indexes the capped array that the list shows. The key is cleared and each
        // remaining entry is saved again, oldest first, since every save moves that entry to the
        // front. Every entry whose text equals the chosen one is dropped, not only the one at position.
        String[] history = getSearchHistory();
        // Example: stored "c,b,a," with "b" chosen at position 1 is cleared, then a and c are
        // saved in that order, giving "c,a,". Entries past History_Size are not written back.
        SPUtils.remove(this, SEARCH_HISTORY);
        if (history.length > 1) {
            for (int i = history.length - 1; i >= 0; i--) {
                if (!(history[i].equals(history[position]))) {
                    saveSearchHistory(history[i]);
                }
            }
            initSearchView();
        } else {
            // With one entry or none, the whole key is dropped and the panel hidden.
            SPUtils.remove(this, SEARCH_HISTORY);
            llHistory.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    private void initSearchView() {
        // Held final so that the click listener indexes the same array the adapter shows.
        final String[] history = getSearchHistory();
        lvHistory.setAdapter(new ArrayAdapter(this,
                R.layout.item_search_history, R.id.tv_item_history, history));
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Appends the picked account to what is already typed, so several picks build a
                // list, and moves the cursor to the end.
                StringBuilder sb = new StringBuilder();
                String content = etAccount.getText().toString();// 输入框已输入的内容
                sb.append(content);
                if (TextUtils.isEmpty(content)) {
                    // Example: input "a" and tapped row "b" give "a,b"; an empty input gives just
                    // "b".
                    sb.append(history[position]);
                } else {
                    sb.append("," + history[position]);
                }
                ivClean.setVisibility(View.VISIBLE);
                etAccount.setText(sb.toString());
                Editable etext = etAccount.getText();
                Selection.setSelection(etext, etext.length());// 改变光标所在位置
            }
        });
    }

    //读取搜索历史记录
    private String[] getSearchHistory() {
        // With no stored key, the default "" splits to a single empty entry. Split also drops
        // trailing empty parts, so the trailing comma written by saveSearchHistory adds no blank
        // entry; for example, "b,a," reads as [b, a].
        String tmpHistory = SPUtils.get(this, SEARCH_HISTORY, "").toString();// 读取SharedPreferences中的搜索记录
        String[] tmpHistoryResult = tmpHistory.split(",");// 以逗号分割
        String[] history = tmpHistoryResult;
        // Only the first History_Size entries are kept.
        if (tmpHistoryResult.length > History_Size) {// 搜索历史记录个数控制
            // Example: 25 stored entries are cut to the first 20.
            history = new String[History_Size];
            for (int i = 0; i < History_Size; i++) {
                history[i] = tmpHistoryResult[i];// 只显示前History_Size个搜索历史记录
            }
        }

        return history;
    }

    //保存搜索历史的处理
    private void saveSearchHistory(String s) {
        // Trims the account, removes its first earlier copy and puts it at the front. Every entry
        // is written followed by a comma.
        String text = s.trim();
        // Example: an empty store splits to [""], so saving "acc" gives [acc, ""] and writes
        // "acc,,", which later reads back as just [acc].
        String[] tmpHistoryResult = SPUtils.get(this, SEARCH_HISTORY, "").toString().split(",");// 以逗号分割
        List<String> list = new ArrayList<String>(Arrays.asList(tmpHistoryResult));
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Only the first equal entry is removed; the trimmed text is compared with the
                // stored entries as they were written.
                if (text.equals(list.get(i))) {
                    list.remove(i);
                    break;
                    // 如果重复则删除旧记录
                }
            }
            list.add(0, text);// 将最新的搜索记录添加到数组第0位也就是最前面
        }

        if (list.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i) + ",");// 逗号分割
            }
            SPUtils.put(this, SEARCH_HISTORY, sb.toString());// 保存搜索历史
        } else {
            SPUtils.put(this, SEARCH_HISTORY, text);// 保存搜索历史
        }
    }

    private void preview(String appId, final String previewAccount, final int num, final int count) {
        try {
            // Any exception while fetching the current account or starting the request is printed,
            // and no toast is shown.
            CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
            WxbHttpComponent.getInstance().previewMaterialAction(curAccount.getAuth_id(), appId, previewAccount, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        // errcode is required: if it is missing, getInt throws, the catch below
                        // prints the error and no toast appears. msg is optional and defaults to
                        // "".
                        final JSONObject respJson = new JSONObject(response.body().string());
                        final int ret = respJson.getInt("errcode");
                        final String msg = (respJson.has("msg")) ? respJson.getString("msg") : "";
                        // Posts to the main looper, so saving the history, clearing the input and
                        // showing the toasts run on the UI thread whichever thread exec is called
                        // on.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 0) {
                                    // On success the account is saved and the whole input is
                                    // cleared, once per successful account; the history list on
                                    // screen is not refreshed here.
                                    saveSearchHistory(previewAccount);
                                    etAccount.setText("");
                                    Toast.makeText(PreviewMaterialActivity.this, "预览成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The failure toast appends the server msg and errcode; for
                                    // example, msg "x" with errcode 1 shows "预览失败x1".
                                    Toast.makeText(PreviewMaterialActivity.this, "预览失败" + msg + ret, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Id 10 is the send item; it reaches the default branch of onOptionsItemSelected.
        MenuItem item = menu.add(0, 10, 0, "发送");
        // 按钮始终显示在操作栏上
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than home, here the send item, runs the send path; placing the default
        // label first does not change which case home matches.
        switch (item.getItemId()) {
            default:
                // Until the "PREVIEW_MATERIAL" key exists, a send first shows a notice that
                // previewing closes comments on the material, and setPreview runs from its
                // callback.
                if (!SPUtils.contains(this, "PREVIEW_MATERIAL")) {
                    NoLongerRemindDialog.showDialog(
                            this,
                            "若此篇素材中的图文开启了留言，预览后会自动关闭此篇素材里的留言。",
                            "PREVIEW_MATERIAL",
                            new NoLongerRemindDialog.Callback() {
                                @Override
                                public void exec() throws IOException {
                                    setPreview();
                                }
                            }
                    );
                } else {
                    setPreview();
                }
                break;
            case android.R.id.home:
                this.finish();
                break;

        }
        return true;
    }

    private void setPreview() {
        String text = etAccount.getText().toString();
        MobclickAgent.onEvent(MyApplication.getMyContext(), "WXTWSC_YLTWfasong");
        if (!TextUtils.isEmpty(text)) {
            // Split drops trailing empty parts, so "a,b," sends to a and b. Each part is sent
            // untrimmed as its own request, while the saved history keeps the trimmed form.
            String[] accounts = text.split(",");
            for (int i = 0; i < accounts.length; i++) {
                // The appId extra from the launching intent is read again for each request.
                preview(getIntent().getStringExtra("appId"), accounts[i], i, accounts.length);
            }
        } else {
            Toast.makeText(this, "请输入要预览的微信号", Toast.LENGTH_SHORT).show();
        }
    }
}
