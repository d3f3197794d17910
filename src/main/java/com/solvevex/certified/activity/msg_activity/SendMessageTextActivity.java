/*
 * Lets the user edit text to send back to the calling screen, with emoji picked from a grid. An
 * optional "content" extra is converted by FaceConversionUtil.getExpressionString and shown as the
 * starting text. Every emoji page in FaceConversionUtil.emojiLists is flattened into one list that
 * backs the grid, and a tap inserts the addFace result at the cursor. The confirm menu item
 * returns the field's text as extra "text" with RESULT_OK, while the up button only finishes.
 */
package com.solvevex.certified.activity.msg_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.utils.ChatEmoji;
import com.solvevex.certified.utils.FaceConversionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑要群发的文本，可插入表情；"确定" 以 extra "text" 返回文本(表情为表情码)
 */
public class SendMessageTextActivity extends AppCompatActivity {
    private EditText etText;
    /**
     * Flat copy of every emoji page, so a grid position indexes it directly, e.g. with pages of 20
     * items position 25 is the sixth emoji of the second page.
     */
    private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();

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
        setContentView(R.layout.activity_send_message_text);
        etText = (EditText) findViewById(R.id.et_send_text);
        // When the caller passes no "content" the field starts empty.
        String content = getIntent().getStringExtra("content");
        if (content != null) {
            etText.setText(FaceConversionUtil.getInstace().getExpressionString(this, content));
            // The cursor is moved to the end, so the first emoji tapped is appended after the
            // existing text.
            etText.setSelection(etText.getText().length());
        }
        // Called before emojiLists is iterated; the grid shows whatever pages emojiLists holds
        // after this call.
        FaceConversionUtil.getInstace().getFileText(this);
        for (List<ChatEmoji> page : FaceConversionUtil.getInstace().emojiLists) {
            emojis.addAll(page);
        }
        GridView gvEmoji = (GridView) findViewById(R.id.gv_emoji);
        gvEmoji.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public Object getItem(int position) {
                return emojis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only ImageViews are ever returned here, so a recycled convertView can always be
                // cast back to one.
                ImageView iv = convertView == null ? new ImageView(SendMessageTextActivity.this) : (ImageView) convertView;
                iv.setImageResource(emojis.get(position).getId());
                return iv;
            }
        });
        gvEmoji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //在光标处插入表情
                int start = Math.max(etText.getSelectionStart(), 0);
                // Selection ends can be -1 when the field has no cursor; clamping to 0 inserts at
                // the start. A backward selection has start greater than end, so min/max orders
                // them: a selection from 5 back to 2 replaces characters 2 to 5.
                int end = Math.max(etText.getSelectionEnd(), 0);
                etText.getText().replace(Math.min(start, end), Math.max(start, end),
                        FaceConversionUtil.getInstace().addFace(SendMessageTextActivity.this, emojis.get(position)));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is never checked by id; any selected item other than home counts as confirm.
        menu.add(Menu.NONE, 10, Menu.NONE, "确定").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home finishes without setResult, so the caller gets the default RESULT_CANCELED and
        // no "text".
        if (item.getItemId() != android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("text", etText.getText().toString());
            setResult(RESULT_OK, intent);
        }
        finish();
        return true;
    }
}
