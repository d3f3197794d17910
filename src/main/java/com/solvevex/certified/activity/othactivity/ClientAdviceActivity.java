/*
 * Shows the current client's past feedback entries in a paged list and lets the user send a new
 * one from an input box at the bottom. onCreate builds the views, sets a client id from
 * ToolUtil.getUUID once READ_PHONE_STATE is granted, wires the send button and loads page 1;
 * scrolling to the end and stopping loads the next page. Sending runs on a background thread: if
 * no contact is known and the user is logged in, addContact first fetches the account's mobile
 * number, then commitAdvice posts the entry. On errcode 0 the page, adapter and list go back to
 * page 1. Network results reach the UI by posting to the main looper.
 */
package com.solvevex.certified.activity.othactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.ClientAdviceAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAdviceActivity extends AppCompatActivity {
    /**
     * Last page number asked for. It starts at 1, is raised by the scroll listener, goes back to 1
     * after a send or a permission grant, and is stepped back by one when a page fails to parse.
     */
    private int page = 1;
    private ListView listView;
    private TextView tvSend;
    private EditText etContent;
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    /**
     * Set by onScroll whenever the last row is visible, then read and cleared by
     * onScrollStateChanged, so a page load happens once per stop at the bottom and not on every
     * scroll frame.
     */
    private boolean isBottom = false;
    private boolean hasMore = true;
    /**
     * Prefixed id sent with every list request and every submission; it stays null until the
     * phone-state permission is granted.
     */
    private String CLIENT_ID;
    private ClientAdviceAdapter mAdapter;
    /**
     * Contact sent with each entry. Empty means not yet known, which makes a logged-in send look
     * up the account's mobile first; once filled by addContact or by the contact dialog, later
     * sends go straight to commitAdvice.
     */
    private String contact = "";
    /**
     * Text colours for the send button when the box has text and when it is empty, resolved once
     * in initView.
     */
    private int sendColor;
    private int noSendColor;

    /**
     * Order matters here: initView must run before sendAdvice, loadPage and the scroll listener,
     * because they all use the views it caches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.setElevation(0);
        }

        MyApplication.initSystemBar(this, R.color.gobal_color);

        initView();

        // Request code 10. The client id is built here when the permission is already granted,
        // otherwise in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    10);
        } else {
            CLIENT_ID = "ARD_" + ToolUtil.getUUID();
        }

        // Only attaches the click listener; nothing is sent at this point.
        sendAdvice();

        // When the permission is not yet granted, this runs before the answer arrives, so
        // CLIENT_ID can still be null for this first request.
        loadPage(page);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is asked for only once scrolling stops, not while the list is
                // still moving.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (isBottom) {
                        page++;
                        isBottom = false;
                        loadPage(page);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. Example: 10 items in total, first visible 3
                // and 7 visible gives 3 + 7 = 10, so the list counts as at the bottom.
                isBottom = (totalItemCount == firstVisibleItem + visibleItemCount);
            }
        });
    }

    private void sendAdvice() {
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box only gets a toast; non-empty text is sent exactly as typed, with no
                // length check here.
                final String content = etContent.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    // The loading dialog is handed down the chain so that the method finishing the
                    // send can hide it.
                    final LoadingDialog dialog = new LoadingDialog(ClientAdviceActivity.this);
                    dialog.showIndicator("正在提交...");
                    // The account lookup happens only while no contact is known and the user is
                    // logged in; otherwise the entry goes out with the current contact, which may
                    // be empty.
                    if ("".equals(contact)) {
                        if (WxbHttpComponent.getInstance().isLoggedIn()) {
                            addContact(content, dialog);
                        } else {
                            commitAdvice(content, dialog);
                        }
                    } else {
                        commitAdvice(content, dialog);
                    }
                } else {
                    Toast.makeText(ClientAdviceActivity.this, "说点什么吧~", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * App version, device model and SDK level are attached to every entry.
     */
    private void commitAdvice(final String content, final LoadingDialog dialog) {
        // The network call runs on a new thread and every UI change is posted back to the main
        // looper. A non-zero errcode becomes a JSONException carrying that code. It therefore
        // reaches the same catch as network and parse errors, and the code appears after the
        // failure text in the toast, so errcode 5 shows as the failure text followed by 5.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceInfo = "[Android当前应用软件版本:"
                            + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "]"
                            + "[手机型号：" + Build.MODEL + "]"
                            + "[当前系统版本号：" + Build.VERSION.SDK_INT + "]";
                    JSONObject responseObject = WxbHttpComponent.getInstance().addUserQuestion(CLIENT_ID, content, contact, deviceInfo);
                    if (responseObject != null) {
                        int ret = responseObject.getInt("errcode");
                        if (ret == 0) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    dialog.hideIndicator();
                                    // On success the list is refetched from the first page with a
                                    // fresh empty adapter, instead of appending to the rows
                                    // already shown.
                                    hasMore = true;
                                    page = 1;
                                    mAdapter = new ClientAdviceAdapter(ClientAdviceActivity.this, new ArrayList<JSONObject>());
                                    listView.setAdapter(mAdapter);
                                    loadPage(1);
                                    etContent.setText("");
                                }
                            });
                        } else {
                            throw new JSONException(String.valueOf(ret));   //由下面的 catch 隐藏加载条并提示
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            dialog.hideIndicator();
                            Toast.makeText(ClientAdviceActivity.this, "提交失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on a new thread and reads the logged-in account through userInfo. With errcode "0", the
     * mobile number becomes the contact for this send and for later ones when it is present;
     * either way commitAdvice is then called, which starts its own thread.
     */
    private void addContact(final String content, final LoadingDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = WxbHttpComponent.getInstance().userInfo();
                    String errcode = jsonObject.getString("errcode");
                    if ("0".equals(errcode)) {
                        if (jsonObject.has("mobile")) {
                            contact = jsonObject.getString("mobile");
                            commitAdvice(content, dialog);
                        } else {
                            commitAdvice(content, dialog);
                        }
                    } else if ("401".equals(errcode)) {
                        // A 401 replaces the stored login info with an empty object, and the entry is
                        // sent as a logged-out user's.
                        WxbHttpComponent.getInstance().setLoginInfo(new JSONObject());
                        commitAdvice(content, dialog);
                    } else {
                        throw new JSONException(errcode);   //由下面的 catch 隐藏加载条并提示
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            dialog.hideIndicator();
                            Toast.makeText(ClientAdviceActivity.this, "提交失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sets the layout and caches the views the rest of the class reads. It also registers the
     * watcher that toggles the send button.
     */
    private void initView() {
        setContentView(R.layout.activity_client_advice);
        tvSend = (TextView) findViewById(R.id.tv_send_advice);
        etContent = (EditText) findViewById(R.id.et_send_advice);
        listView = (ListView) findViewById(R.id.lv_client_advice);
        // The footer is inflated without a parent and kept in a field, so loadPage can add and
        // remove the same view again and again.
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

        // Resources.getColor(int, Theme) exists from API 23, so older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sendColor = getResources().getColor(R.color.white, null);
            noSendColor = getResources().getColor(R.color.history_voice_length, null);
        } else {
            sendColor = getResources().getColor(R.color.white);
            noSendColor = getResources().getColor(R.color.history_voice_length);
        }

        etContent.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // After every edit, the send button is made clickable and coloured as active only
            // while the box holds text.
            if (etContent.getText().toString() != null && !etContent.getText().toString().equals("")) {
                tvSend.setClickable(true);
                tvSend.setTextColor(sendColor);
                tvSend.setBackground(getResources().getDrawable(R.drawable.msg_send_bg_ok));
            } else {
                tvSend.setClickable(false);
                tvSend.setTextColor(noSendColor);
                tvSend.setBackground(getResources().getDrawable(R.drawable.msg_send_bg));
            }

            // Counts trimmed characters over 200, as a warning only; sending is not blocked here.
            int pass_count = etContent.getText().toString().trim().length() - 200;
            if (pass_count > 0) {
                Toast.makeText(ClientAdviceActivity.this, "已超过" + pass_count + "字", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the footer spinner, makes sure an adapter exists, then asks gainUserQuestionList for
     * the given page with CLIENT_ID. The reply is parsed in the callback and its UI work is posted
     * to the main looper. An empty first page leaves the footer showing a no-data text, an empty
     * later page removes the footer, and a non-empty page removes the footer and appends its rows
     * through addAllData.
     */
    private void loadPage(final int page) {
        // The footer is removed after each reply, so it must be added back before every load; the
        // count check keeps it from being added twice.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(vFooterMore);
        }

        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        // After a reset the new adapter is already in place, so this only creates one when the
        // list has none yet.
        if (listView.getAdapter() == null) {
            mAdapter = new ClientAdviceAdapter(ClientAdviceActivity.this, new ArrayList<JSONObject>());
            listView.setAdapter(mAdapter);
        }
        try {
            WxbHttpComponent.getInstance().gainUserQuestionList(page, CLIENT_ID, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    try {
                        // Reading the body, or a missing "data" or "total" key, throws here and
                        // lands in the catch below.
                        JSONObject respJson = new JSONObject(response.body().string());
                        final JSONArray data = respJson.getJSONArray("data");
                        int pager = respJson.getInt("total");
                        int i = pager / 10;
                        i++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (data.length() == 0) {
                                    // This uses the page parameter the call was made with, not the
                                    // field, which may have moved on by the time the reply
                                    // arrives.
                                    if (page == 1) {
                                        tvLoadMore.setText("暂无数据");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    } else {
                                        listView.removeFooterView(vFooterMore);
                                    }
                                } else {
                                    listView.removeFooterView(vFooterMore);
                                    mAdapter.addAllData(data);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        // Any read or parse failure removes the footer so the spinner does not
                        // stay on screen, and the next scroll asks for this page again.
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: a failed load of page 3 sets the field to 2, so the
                                // next stop at the bottom raises it back to 3 and asks again.
                                ClientAdviceActivity.this.page = page - 1;
                                listView.removeFooterView(vFooterMore);
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // Exceptions thrown by gainUserQuestionList itself are only logged; no UI change is
            // made for them.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because only one permission is asked for.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CLIENT_ID = "ARD_" + ToolUtil.getUUID();
            // The first page was asked for without a client id, so the list is rebuilt with it.
            page = 1;
            mAdapter = new ClientAdviceAdapter(ClientAdviceActivity.this, new ArrayList<JSONObject>());
            listView.setAdapter(mAdapter);
            loadPage(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; the up arrow enabled in onCreate is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user type a contact into a dialog prefilled from the stored "my_contact" value.
     * Confirming sets the contact field before checking it, so an empty entry also clears it and
     * keeps the dialog open with a toast. A non-empty entry is stored only when no value was
     * stored before, so the first saved value stays the prefill.
     */
    private void showContactDialog() {
        View view = View.inflate(this, R.layout.dialog_remark_fans, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_fans_dialog);
        TextView tvTip = (TextView) view.findViewById(R.id.tv_remark_fans_tip);
        Button btnRemark = (Button) view.findViewById(R.id.btn_remark_fans);
        Button btnCancle = (Button) view.findViewById(R.id.btn_remark_fans_cancle);
        final EditText etRemark = (EditText) view.findViewById(R.id.et_remark_fans);
        etRemark.setHint("请留下您的联系方式");
        tvTitle.setText("联系方式");
        tvTip.setVisibility(View.VISIBLE);

        if (SPUtils.contains(this, "my_contact")) {
            etRemark.setText((String) SPUtils.get(this, "my_contact", ""));
        }

        ToolUtil.setTextLast(etRemark);
        final AlertDialog dialog = builder.create();
        // With both flags off, only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        btnRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact = etRemark.getText().toString();
                if (!TextUtils.isEmpty(contact)) {
                    if (!SPUtils.contains(ClientAdviceActivity.this, "my_contact")) {
                        SPUtils.put(ClientAdviceActivity.this, "my_contact", contact);
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(ClientAdviceActivity.this, "请输入您的联系方式", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
