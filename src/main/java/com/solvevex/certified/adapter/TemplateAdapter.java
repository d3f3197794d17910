/*
 * Renders each template's HTML fragment in a WebView inside its list row and marks at most one row
 * as chosen through selectedPos. getView wraps the fragment in a page head that links
 * preview_system.css and loads it against the asset base URL. setSelectedPos moves the mark and
 * redraws the list.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends BaseAdapter {
	private List<String> styles;
    private Context mContext;
	public  List<String> list= new ArrayList<>();   //保存一个选择状态的集合
	/**
	 * -1 means no row is chosen: no position matches it, so every row shows the unselected icon.
	 */
	private int selectedPos = -1;

    public TemplateAdapter(List<String> sty, Context mContext) {
    	this.styles = sty;
        this.mContext = mContext;
    }

	@Override
	public int getCount() {
		return styles.size();
	}

	@Override
	public Object getItem(int position) {
		return styles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View mView, ViewGroup parent) {
		ViewHolder holder;
		if(mView==null) {
			holder = new ViewHolder();
			mView = View.inflate(mContext, R.layout.item_template, null);//获取该布局
			holder.wv = (WebView) mView.findViewById(R.id.wv_template);
			holder.ivCheck = (ImageView)mView.findViewById(R.id.iv_template);//获取布局中的控件
			holder.item = (RelativeLayout)mView.findViewById(R.id.rl_template);
			mView.setTag(holder);
		}else {
			holder = (ViewHolder) mView.getTag();
		}

		holder.wv.setClickable(false);//webview不可点击，点击效果由父控件来触发
		holder.wv.setFocusable(false);//不可获取焦点，焦点应该由父控件来获取
		holder.wv.setTag(styles.get(position));
		showWebview((String) holder.wv.getTag(),holder.wv);

		if(position != selectedPos) {
			holder.ivCheck.setImageResource(R.mipmap.mass_voice_not_selected);
		}else {
			holder.ivCheck.setImageResource(R.mipmap.mass_voice_selected);
		}


		return mView;
	}

	private static class ViewHolder{
		private WebView wv;
        private ImageView ivCheck;
        private RelativeLayout item;
	}

	private void showWebview(String html,WebView wv){
		String head="<!DOCTYPE html>\n" +
				"<html>\n" +
				"\n" +
				"<head>\n" +
				"    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n" +
				"    <link rel=\"stylesheet\" type=\"text/css\" href=\"preview_system.css\" />\n" +
				"</head>\n\n";
		String foot="</html>";
		// The relative href "preview_system.css" resolves against this base URL to the same file
		// in the app's assets.
		wv.loadDataWithBaseURL("file:///android_asset/preview_system.css",
				head + html + foot,"text/html", "UTF-8",null);
	}

	/**
	 * Any value is accepted; a value that matches no position clears the mark.
	 */
	public void setSelectedPos(int selectedPos) {
		this.selectedPos = selectedPos;
		notifyDataSetChanged();
	}

	public int getSelectedPos() {
		return selectedPos;
	}

	/**
	 * Appends to the list passed to the constructor, which the caller still holds. Returns false
	 * if anything throws, for example on a null list.
	 */
	public boolean addAllData(List<String> list) {
    	try{
			for (int i = 0; i < list.size(); i++) {
				this.styles.add(list.get(i));
			}
			notifyDataSetChanged();
		}catch (Exception e){
    		return false;
		}

		return true;
	}
}
