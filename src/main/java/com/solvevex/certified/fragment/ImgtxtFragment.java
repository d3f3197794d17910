/*
 * Lists "news" materials for the current account in pages of ten, loading more when the user
 * scrolls to the last row. onResume resets to page 1 and reloads, so the list is refetched each
 * time the fragment comes back. loadPage shows a loading footer, asks WxbHttpComponent for one
 * page, and posts every UI change from the callback to the main looper. Results are appended to
 * the adapter. Empty or failed responses are shown by changing the footer text or removing the
 * footer.
 */
package com.solvevex.certified.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.MassImgtxtAdpter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 素材管理图文列表
 */
public class ImgtxtFragment extends Fragment {
    /**
     * Only the scroll listener and onResume change this; the scroll listener increments it before
     * calling loadPage.
     */
    public int page = 1;  // 起始页
    private CurAccount account;
    private MassImgtxtAdpter mAdapter;
    private ListView listView;
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    /**
     * Set by onScroll and read when scrolling stops. It counts ListView positions, which include
     * the footer when it is attached.
     */
    private int lastItemIndex;
    private int count = 10; // 每次加载10条

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mass_imgtxt, container, false);             // 加载布局
        listView = (ListView) view.findViewById(R.id.material_listview);
        vFooterMore = inflater.inflate(R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 如果停止滚动并且是最后一行
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == (mAdapter.getCount() - 1)) {
                    page += 1;
                    loadPage(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // For example, if the first visible item is 5 and 6 rows are visible, the last
                // visible position is 10.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;

            }
        });
        account = WebchatComponent.getCurrentAccountInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any earlier items and restarts at page 1; loadPage then replaces the adapter
        // anyway because page is 1.
        page = 1;
        if (mAdapter != null) {
            mAdapter.removeAllItem();
        }
        loadPage(page);
    }

    //加载数据
    public void loadPage(final int page) {
        // account is read once in onCreateView. When it is null, no request is made and no adapter
        // is created.
        if (account != null) {
            // Guards against adding the footer twice when a load starts while it is still
            // attached.
            if (listView.getFooterViewsCount() == 0) listView.addFooterView(vFooterMore);
            tvLoadMore.setText(R.string.loading);
            pbLoadProgress.setVisibility(View.VISIBLE);
            if (page == 1) {
                // 创建一个空的adapter
                mAdapter = new MassImgtxtAdpter(getActivity(), new JSONArray());
                listView.setAdapter(mAdapter);
            }
            // The offset is zero-based: page 1 gives 0, and page 3 gives (3-1)*10 = 20.
            int offset = (page - 1) * count;
            WxbHttpComponent.getInstance().batchgetMaterialAction(offset, account.getAuth_id(), "news", count, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        // A body that is not JSON, or that lacks errcode, data or item, is handled
                        // by the outer catch and shows the error footer.
                        JSONObject resp = new JSONObject(response.body().string());

                        if (resp.getInt("errcode") == 0) {
                            final JSONArray items = resp.getJSONObject("data").getJSONArray("item");

                            // The callback's thread is left to WxbHttpComponent, so list and
                            // footer changes are posted to the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (items.length() == 0) {
                                            // With no items on page 1, the footer stays visible
                                            // and says there is no data. With no items on a later
                                            // page, the footer is simply removed.
                                            if (page == 1) {
                                                tvLoadMore.setText("暂无数据");
                                                pbLoadProgress.setVisibility(View.GONE);
                                            } else {
                                                listView.removeFooterView(vFooterMore);
                                            }
                                        } else {
                                            // Removing the footer before appending puts the last
                                            // data row back at the end of the list, which
                                            // re-enables the scroll-to-end check.
                                            listView.removeFooterView(vFooterMore);
                                            mAdapter.addAllData(items);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // A non-zero errcode takes the same path as a parse failure.
                            throw new Exception("加载错误");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After an error the footer stays attached with its error text, so
                        // scrolling cannot trigger another page until onResume reloads.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                tvLoadMore.setText("加载错误");
                                pbLoadProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        }

    }
}
