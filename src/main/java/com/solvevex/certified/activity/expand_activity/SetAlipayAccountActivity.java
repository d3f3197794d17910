/*
 * Form that sends an account and a name through WxbHttpComponent.setAlipayAccount and reports the
 * reply. The reply's errcode is read in the callback and acted on through a Handler on the main
 * looper. A code of 0 sets RESULT_OK and finishes, so a caller that used startActivityForResult
 * learns of success. Any other code is shown in a toast.
 */
package com.solvevex.certified.activity.expand_activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAlipayAccountActivity extends AppCompatActivity {
    EditText etAccount;
    EditText etName;
    TextView tvSet;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alipay_account);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        etAccount= (EditText) findViewById(R.id.et_exchange_account);
        etName= (EditText) findViewById(R.id.et_exchange_name);
        tvSet= (TextView) findViewById(R.id.tv_exchange);

        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are checked before trimming, so a field holding only spaces passes
                // this check and is sent as an empty string.
                if (!"".equals(etAccount.getText().toString()) && !"".equals(etName.getText().toString())){
                    // The name is passed before the account.
                    WxbHttpComponent.getInstance().setAlipayAccount("", etName.getText().toString().trim(), etAccount.getText().toString().trim(), new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            try {
                                // A body that is not JSON or lacks errcode ends in the catch
                                // below: the trace is printed, no toast appears and the form stays
                                // open.
                                JSONObject joBack=new JSONObject(response.body().string());
                                // Declared final so the posted Runnable can capture it; the UI
                                // calls inside that Runnable run on the main thread.
                                final int ret=joBack.getInt("errcode");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret==0){
                                            setResult(RESULT_OK);
                                            finish();
                                        }else {
                                            // The screen stays open with its input, so the user
                                            // can edit and send again.
                                            Toast.makeText(SetAlipayAccountActivity.this,"设置失败"+ret,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else {
                    // Shown when either field is empty; no request is made.
                    Toast.makeText(SetAlipayAccountActivity.this,"请完善账号信息",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }
}
