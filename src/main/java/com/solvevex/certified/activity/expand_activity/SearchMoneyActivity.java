/*
 * Preset filter screen for the money ledger, with no search field. Each of ten labels opens
 * UseCoinListActivity with type 0, the list's money type, plus a fixed key and a title made of the
 * label's text and a fixed suffix. The action bar's Up arrow finishes the screen through
 * onOptionsItemSelected.
 */
package com.solvevex.certified.activity.expand_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;

public class SearchMoneyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * All ten are looked up and registered in onCreate, and each click reaches onClick below.
     */
    TextView tv1,tv2,tv3,tv4,tv5,tv6,tv7,tv8,tv9,tv10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_search_money);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enables the Up arrow, whose taps arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        tv1= (TextView) findViewById(R.id.tv_arc_1);
        tv2= (TextView) findViewById(R.id.tv_arc_2);
        tv3= (TextView) findViewById(R.id.tv_arc_3);
        tv4= (TextView) findViewById(R.id.tv_arc_4);
        tv5= (TextView) findViewById(R.id.tv_arc_5);
        tv6= (TextView) findViewById(R.id.tv_arc_6);
        tv7= (TextView) findViewById(R.id.tv_arc_7);
        tv8= (TextView) findViewById(R.id.tv_arc_8);
        tv9= (TextView) findViewById(R.id.tv_arc_9);
        tv10= (TextView) findViewById(R.id.tv_arc_10);

        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        tv5.setOnClickListener(this);
        tv6.setOnClickListener(this);
        tv7.setOnClickListener(this);
        tv8.setOnClickListener(this);
        tv9.setOnClickListener(this);
        tv10.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled, but every item, handled or not, is reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent(this,UseCoinListActivity.class);
        // Type 0 makes the list call getMoneyList, so no order_id applies to this screen.
        intent.putExtra("type",0);
        switch (v.getId()){
            case R.id.tv_arc_1:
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
                intent.putExtra("key",80);
                break;
            // tv5 is handled here but not on the coin screen. Ids 8 to 10 carry keys 80, 90 and 95
            // rather than the coin screen's values, so a key change on one screen does not carry
            // over to the other.
            case R.id.tv_arc_5:
                intent.putExtra("title",tv5.getText()+"账单");
                intent.putExtra("key",20);
                break;
            case R.id.tv_arc_9:
                intent.putExtra("title",tv9.getText()+"账单");
                intent.putExtra("key",90);
                break;
            case R.id.tv_arc_10:
                intent.putExtra("title",tv10.getText()+"账单");
                intent.putExtra("key",95);
                break;
        }
        startActivity(intent);
    }
}
