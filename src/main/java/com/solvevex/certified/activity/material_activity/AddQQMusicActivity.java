/*
 * Searches a remote music catalogue by keyword and returns the chosen song to the caller. The
 * keyboard's search action resets page to 1 and calls searchMusic, which stores the key and loads
 * page 1; a scroll that stops at the end of the list loads the next page with the same key.
 * loadMusicData fetches one page with OkHttp, turns each song into a row map for
 * SearchMusicAdapter and keeps its raw JSON in musicList. It applies both on the main thread only
 * if no newer search has replaced the adapter in the meantime. Tapping a row puts that song's JSON
 * string in the "musicData" extra of the result and finishes.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.SearchMusicAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddQQMusicActivity extends AppCompatActivity {

    private EditText etSearch;
    private ImageView ivClean;
    private ListView lv;
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    /**
     * Last page asked for; a failed request rolls it back by one.
     */
    private int page = 1;
    /**
     * True while the last row, footer included, is visible; set in onScroll and read when
     * scrolling stops.
     */
    private boolean isBottom = false;
    /**
     * Raw JSON of each loaded song in the same order as the adapter rows; null until the first
     * search starts.
     */
    private List<String> musicList;
    /**
     * Keyword of the current search, reused for every later page.
     */
    private String key;
    private SearchMusicAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_add_qqmusic);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0f);
        }
        initView();
    }

    private void initView() {
        etSearch = (EditText) findViewById(R.id.et_search_account);
        ivClean = (ImageView) findViewById(R.id.iv_search_account_clean);
        lv = (ListView) findViewById(R.id.lv_search_music);
        /*初始化底部加载更多内容*/
        vFooterMore = View.inflate(this, R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon is visible only while the field holds text.
                if("".equals(etSearch.getText().toString())){
                    ivClean.setVisibility(View.GONE);
                }else {
                    ivClean.setVisibility(View.VISIBLE);
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // A new search restarts at page 1.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    page=1;
                    searchMusic();
                    result = true;
                    hideKeyboard();
                }
                return result;
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Loads the next page only once scrolling stops at the end, and clears isBottom so
                // one stop triggers one load.
                if (isBottom && i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    page++;
                    loadMusicData(key, page);
                    isBottom = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // First visible index plus visible count equals the total exactly when the last
                // row, footer included, is on screen.
                isBottom = ((i + i1) == i2);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i >= musicList.size()) return;   //底部加载提示
                Intent intent = new Intent(AddQQMusicActivity.this, ContentEditorActivity.class);
                // The row position indexes musicList; the footer row after the data rows is
                // ignored above.
                intent.putExtra("musicData", musicList.get(i));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void searchMusic() {
        // Empty text only shows a toast; any other text becomes the current key and loads page 1.
        if (TextUtils.isEmpty(etSearch.getText().toString())||"".equals(etSearch.getText().toString())) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
        } else {
            key = etSearch.getText().toString();
            loadMusicData(key, 1);
        }
    }

    private void loadMusicData(String key, final int page) {
        // An empty key loads nothing.
        if(!"".equals(key)){
            // The footer is added at most once; it is removed after a page with songs, so the next
            // load adds it again.
            if (lv.getFooterViewsCount() == 0) {
                lv.addFooterView(vFooterMore);
            }
            tvLoadMore.setText(R.string.loading);
            pbLoadProgress.setVisibility(View.VISIBLE);
            // Page 1 starts a fresh list and a fresh adapter; the new adapter object is what marks
            // replies to older requests as stale.
            if (page == 1) {
                musicList = new ArrayList<>();
                mAdapter = new SearchMusicAdapter(new ArrayList<HashMap<String, String>>(), AddQQMusicActivity.this);
                lv.setAdapter(mAdapter);
            }
            // The adapter of this search: a page that answers after a new search has begun is
            // dropped. The key is URI-encoded before it goes into the query.
            final SearchMusicAdapter adapter = mAdapter;
            // Ten songs per page; curpage comes from the page argument rather than the field.
            String url = "https://auth-external.music.qq.com/open/fcgi-bin/fcg_weixin_music_search.fcg?remoteplace=txt.weixin.officialaccount&w=" + Uri.encode(key) + "&platform=weixin&perpage=10&curpage=" + page;
            OkHttpClient mOkHttpClient = new OkHttpClient();
            final Request request = new Request.Builder().url(url).build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != mAdapter) return;
                            // The page is asked again on the next scroll to the end.
                            AddQQMusicActivity.this.page = page - 1;
                            // The footer stays with the spinner hidden and the failure text shown;
                            // e.g. if page 3 fails the field holds 2, so the next end scroll asks
                            // for 3 again.
                            pbLoadProgress.setVisibility(View.GONE);
                            tvLoadMore.setText("网络连接失败");
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is read on OkHttp's callback thread, before any parsing.
                    String str=response.body().string();
                    try {
                        final ArrayList<HashMap<String, String>> alData = new ArrayList<>();
                        final ArrayList<String> songs = new ArrayList<>();
                        JSONObject result = new JSONObject(str);
                        // A reply without a list key posts nothing, so the footer keeps its
                        // loading text.
                        if (result.has("list")) {
                            JSONArray data = result.getJSONArray("list");
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject song = data.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    // Any song missing one of these seven keys throws, which drops
                                    // the whole page into the catch below with nothing posted.
                                    map.put("downUrl",song.getString("downUrl"));
                                    map.put("f",song.getString("f"));
                                    map.put("singername",song.getString("singername"));
                                    map.put("songname",song.getString("songname"));
                                    map.put("albumname", song.getString("albumname"));
                                    map.put("id",song.getString("id"));
                                    map.put("m4a",song.getString("m4a"));
                                    alData.add(map);
                                    // Joins musicList on the main thread with its rows, in the
                                    // order the adapter shows them.
                                    songs.add(song.toString());
                                    map.put("m","");
                                }
                            }

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != mAdapter) return;
                                    // A page with songs adds them to musicList, hands this page's
                                    // rows to the adapter and removes the footer; an empty page
                                    // keeps the footer with the no-more-data text.
                                    if (alData.size() > 0) {
                                        musicList.addAll(songs);
                                        mAdapter.setData(alData);
                                        lv.removeFooterView(vFooterMore);
                                    } else {
                                        pbLoadProgress.setVisibility(View.GONE);
                                        tvLoadMore.setText("暂无更多数据.");
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                flag=true;
                break;
                // Any item other than the up arrow falls through to the framework's handling.
                default:flag=super.onOptionsItemSelected(item);
        }
        return flag;
    }
    /**
     * Hides the soft keyboard through the focused view's window token; called right after a search
     * starts.
     */
    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
