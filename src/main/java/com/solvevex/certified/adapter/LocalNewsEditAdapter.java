/*
 * Binds a list of string-keyed article rows to list items showing a title, a cover image loaded
 * from a local file path, and remove, add, up and down icons. The icons are shown only when the
 * row's status is not "0". Remove, up and down change the backing list in place and then call
 * notifyDataSetChanged, so every row is rebound with fresh positions. Add checks a local
 * temp-article table for a duplicate URL and a size limit, fetches the article's info over HTTP,
 * and stores it as a TempArticle. Every result of the add path is reported by a toast posted to
 * the main looper.
 */
package com.solvevex.certified.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.TempArticle;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNewsEditAdapter extends BaseAdapter {
	/**
	 * Holds the constructor's list without copying it, so remove and swap edits also change the
	 * caller's list. After reset, this is a private copy instead.
	 */
	private List<HashMap<String,String>> lArticles ;
	private Context mContext;
	private LayoutInflater mInflater;
	public static class ViewHolder{
		public TextView tvTitle;
		public String id ;
		public ImageView ivCoverImage;
		public ImageView ivRemoveIcon;
		public ImageView ivAddIcon;
		public ImageView ivUpIcon;
		public ImageView ivDownIcon;
	}
	public LocalNewsEditAdapter(Context mContext,List<HashMap<String,String>> lArticles){
		this.mContext = mContext;
		this.lArticles = lArticles;
		mInflater =  LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return lArticles.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null. The row maps are reachable only through getData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 获取数据
	 * @return
	 */
	public List<HashMap<String,String>> getData(){
		return this.lArticles;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// "id", "title" and "status" must be present in every row. A missing one throws from
		// toString() out of getView. Optional keys fall back to "".
		HashMap<String,String> row = lArticles.get(position);
		String id =  row.get("id").toString();
		String title = row.get("title").toString();
		String status = row.get("status").toString();
		final String article_url = row.containsKey("article_url")?row.get("article_url").toString():"";
		
		ViewHolder viewHolder ;
		// A fresh view is inflated and its child views are looked up once. A recycled view gets
		// its holder back from the tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.activity_news_edit_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ivCoverImage = (ImageView)convertView.findViewById(R.id.iv_cover_img);
			viewHolder.ivRemoveIcon = (ImageView)convertView.findViewById(R.id.remove_icon);
			viewHolder.ivAddIcon = (ImageView)convertView.findViewById(R.id.iv_addmix_icon);
			viewHolder.ivUpIcon = (ImageView)convertView.findViewById(R.id.up_icon);
			viewHolder.ivDownIcon = (ImageView)convertView.findViewById(R.id.down_icon);
			viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.title);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.id = id;
		convertView.setTag(viewHolder);
		viewHolder.tvTitle.setText(title);
		String coverImage = row.containsKey("cover_image")?row.get("cover_image").toString():"";
		// A non-empty path is decoded through ToolUtil.getLoacalBitmap. An empty or absent path
		// shows the default mipmap.
		if(!"".equals(coverImage)){
			viewHolder.ivCoverImage.setImageBitmap(ToolUtil.getLoacalBitmap(coverImage));
		}else{
			viewHolder.ivCoverImage.setImageResource(R.mipmap.article_default);
		}
		// Both branches set visibility explicitly because a recycled view keeps whatever
		// visibility its previous row left.
		if(status.equals("0")){
			viewHolder.ivRemoveIcon.setVisibility(View.GONE);
			viewHolder.ivAddIcon.setVisibility(View.GONE);
			viewHolder.ivUpIcon.setVisibility(View.GONE);
			viewHolder.ivDownIcon.setVisibility(View.GONE);
		}else{
			viewHolder.ivRemoveIcon.setVisibility(View.VISIBLE);
			viewHolder.ivAddIcon.setVisibility(View.VISIBLE);
			viewHolder.ivUpIcon.setVisibility(View.VISIBLE);
			viewHolder.ivDownIcon.setVisibility(View.VISIBLE);
		}
		// Listeners are replaced on every bind and capture this bind's position. Example: removing
		// row 1 of 4 shifts rows 2 and 3 to positions 1 and 2, and the notify rebinds them so
		// their listeners capture the new indexes.
		viewHolder.ivRemoveIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lArticles.remove(position);
				notifyDataSetChanged();
			}
		});
		viewHolder.ivAddIcon.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View view){
				MobclickAgent.onEvent(mContext,"AddtoComposition3");
				// An empty or absent article_url never reaches the database or network. It only
				// shows a toast.
				if(!"".equals(article_url)){
					addToMix(article_url);
				}else{
					Toast.makeText(mContext,"该文章地址链接失效，无法添加至合成器",Toast.LENGTH_SHORT).show();
				}
			}
		});
		viewHolder.ivUpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The top row cannot move up.
				if(position > 0){
					//上移
					Collections.swap(lArticles, position, position - 1);
					notifyDataSetChanged();
				}
			}
		});
		viewHolder.ivDownIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The bottom row cannot move down.
				if(position < getCount() - 1){
					//下移
					Collections.swap(lArticles, position, position + 1);
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}
	/**
	 * 重载文章
	 * @param lArticles
	 * @return
	 */
	public boolean reset(List<HashMap<String,String>> lArticles){
		// Copies into a new ArrayList, so later edits no longer touch the list passed in. getData
		// then returns this copy.
		this.lArticles = new ArrayList<HashMap<String,String>>();
		this.lArticles.addAll(lArticles);
		this.notifyDataSetChanged();
		return true;
	}
	/**
	 * 清空文章
	 * @return
	 */
	public boolean clear(){
		// Empties the current list in place. If reset was never called, this is the constructor
		// caller's own list.
		if(lArticles != null){
			lArticles.clear();
			this.notifyDataSetChanged();
		}
		return true;
	}
	/**
	 * 添加到合成器
	 * @param url
	 */
	private void addToMix(final String url){
		try{
			MobclickAgent.onEvent(mContext,"AddtoComposition4");
			// Looks up stored rows whose url column equals this URL. Any match stops the add.
			List<TempArticle> data = DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().queryForEq("url",url);
			if(data.size()>0){
				// Throwing here sends the message to the outer catch, which shows it as a toast.
				throw new Exception("文章已存在");
			}else if(DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().countOf()>7){
				throw new Exception("文章最多只能添加8篇");
			}
			WxbHttpComponent.getArticleInfo(url, new WxbHttpComponent.HttpCallback() {
				@Override
				public void exec(Response response) throws IOException {
					try{
						String strJson = response.body().string();
						JSONObject jsonObject = new JSONObject(strJson);
						JSONObject jsonBaseResp = jsonObject.getJSONObject("base_resp");
						// A non-zero ret is turned into a JSONException carrying the message. The
						// inner catch then shows it as a toast.
						if (jsonBaseResp.getInt("ret") != 0) {
							throw new JSONException("获取文章信息失败");
						}
						TempArticle tempArticle = new TempArticle();
						tempArticle.setTitle(jsonObject.getString("title"));
						tempArticle.setUrl(url);
						tempArticle.setCoverUrl(jsonObject.getString("cdn_url"));
						tempArticle.setCreateTime(System.currentTimeMillis());
						// Stores title, URL, cover URL and the current time in milliseconds.
						DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().createOrUpdate(tempArticle);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MyApplication.getMyContext(), "成功添至合成器", Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						// Missing keys, parse errors and database errors in the callback all end
						// here. A null message falls back to the generic text.
						final String msg = e.getMessage() != null ? e.getMessage() : "系统错误";
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MyApplication.getMyContext(), msg, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}catch (final Exception e){
			final String message = e.getMessage()!=null?e.getMessage():"系统错误";
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MyApplication.getMyContext(),message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
