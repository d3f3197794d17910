/*
 * Search screen for the coin ledger. Every path out of it opens UseCoinListActivity with type 1,
 * which that list treats as its coin type. Pressing the keyboard's search action with a non-empty
 * field sends the typed text as order_id. Tapping one of nine preset labels sends a fixed key and
 * a title built from the label's text instead. A clear icon shows only while the field holds text,
 * and the cancel view finishes the screen.
 */
package com.solvevex.certified.activity.expand_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;

public class SearchCoinActivity extends Activity implements View.OnClickListener {

    private EditText etSearch;
    private ImageView ivClean;
    /**
     * Preset labels assigned in initView; each one's click goes to this class's onClick.
     */
    TextView tv1,tv2,tv3,tv4,tv6,tv7,tv8,tv9,tv10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_search_coin);
        // Must run before the listeners below are attached, because etSearch and ivClean stay null
        // until initView assigns them.
        initView();
        findViewById(R.id.tv_cancle_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than s, which holds the same text. Empty text hides the
                // clear icon, and any character, even a space, shows it.
                if ("".equals(etSearch.getText().toString())){
                    ivClean.setVisibility(View.GONE);
                }else {
                    ivClean.setVisibility(View.VISIBLE);
                }
            }
        });
        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged above, which hides the icon again.
                etSearch.setText("");
                etSearch.requestFocus();
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed, and returning false for other actions leaves
                // their default handling in place. A search with an empty field is consumed too
                // but opens nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!"".equals(etSearch.getText().toString())){
                        // No key extra is set, so the list keeps its default key 0 and filters by
                        // order_id. The title is the typed text followed by a fixed suffix.
                        Intent intent=new Intent(SearchCoinActivity.this,UseCoinListActivity.class);
                        intent.putExtra("type",1);
                        intent.putExtra("order_id",etSearch.getText().toString());
                        intent.putExtra("title",etSearch.getText().toString()+"的账单");
                        startActivity(intent);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void initView() {
        tv1= (TextView) findViewById(R.id.tv_arc_1);
        tv2= (TextView) findViewById(R.id.tv_arc_2);
        tv3= (TextView) findViewById(R.id.tv_arc_3);
        tv4= (TextView) findViewById(R.id.tv_arc_4);
        tv6= (TextView) findViewById(R.id.tv_arc_6);
        tv7= (TextView) findViewById(R.id.tv_arc_7);
        tv8= (TextView) findViewById(R.id.tv_arc_8);
        tv9= (TextView) findViewById(R.id.tv_arc_9);
        tv10= (TextView) findViewById(R.id.tv_arc_10);

        etSearch= (EditText) findViewById(R.id.et_article_search);
        ivClean= (ImageView) findViewById(R.id.iv_clean_search);

        // This screen has no tv_arc_5.
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        tv6.setOnClickListener(this);
        tv7.setOnClickListener(this);
        tv8.setOnClickListener(this);
        tv9.setOnClickListener(this);
        tv10.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All labels share this intent and type 1; the switch only adds the title and key for the
        // tapped label.
        Intent intent=new Intent(this,UseCoinListActivity.class);
        intent.putExtra("type",1);
        // Only the nine registered labels call this method, so each reaches a case. An id matching
        // no case would still start the list with type 1 alone.
        switch (v.getId()){
            case R.id.tv_arc_1:
                // The title is the label's current text with a fixed suffix appended, so changing
                // the label's text in the layout changes the list title.
                intent.putExtra("title",tv1.getText()+"账单");
                intent.putExtra("key",10);
                break;
            case R.id.tv_arc_2:
                intent.putExtra("title",tv2.getText()+"账单");
                intent.putExtra("key",30);
                break;
            case R.id.tv_arc_3:
                intent.putExtra("title",tv3.getText()+"账单");
                intent.putExtra("key",40);
                break;
            case R.id.tv_arc_4:
                intent.putExtra("title",tv4.getText()+"账单");
                intent.putExtra("key",50);
                break;
            case R.id.tv_arc_6:
                intent.putExtra("title",tv6.getText()+"账单");
                intent.putExtra("key",60);
                break;
            case R.id.tv_arc_7:
                intent.putExtra("title",tv7.getText()+"账单");
                intent.putExtra("key",70);
                break;
            case R.id.tv_arc_8:
                intent.putExtra("title",tv8.getText()+"账单");
                // Keys do not follow label numbers: tv8 sends 75 and tv10 sends 20. The money
                // screen sends other keys for the same ids.
                intent.putExtra("key",75);
                break;
            case R.id.tv_arc_9:
                intent.putExtra("title",tv9.getText()+"账单");
                intent.putExtra("key",80);
                break;
            case R.id.tv_arc_10:
                intent.putExtra("title",tv10.getText()+"账单");
                intent.putExtra("key",20);
                break;
        }
        startActivity(intent);
    }
}
