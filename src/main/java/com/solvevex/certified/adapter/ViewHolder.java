/*
 * Caches a row view and the child views looked up in it. get either inflates a new row and stores
 * the holder in the row's tag, or returns the holder already tagged on a recycled view. getView
 * finds each child id once and then reuses it, and the setters return the holder so calls can be
 * chained.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;

/**
 * CommonAdapter 的行缓存：保存在行视图的 tag 中，按 id 缓存子视图
 */
public class ViewHolder
{
	private final SparseArray<View> mViews;
	private View mConvertView;
	private Context mContext;

	private ViewHolder(Context context, ViewGroup parent, int layoutId)
	{
		this.mContext = context;
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// Storing the holder in the tag is what lets get return it for a recycled view.
		mConvertView.setTag(this);
	}

	/**
	 * A non-null convertView must have been created by this class, because its tag is cast to
	 * ViewHolder.
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId)
	{
		if (convertView == null)
		{
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView()
	{
		return mConvertView;
	}

	public View getView(int viewId)
	{
		View view = mViews.get(viewId);
		if (view == null)
		{
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	public ViewHolder setImageResource(int viewId, int drawableId)
	{
		((ImageView) getView(viewId)).setImageResource(drawableId);
		return this;
	}

	/**
	 * 显示本地图片
	 */
	public ViewHolder setImageByUrl(int viewId, String path)
	{
		return setImageNetUrl(mContext, viewId, "file://" + path);
	}

	public ViewHolder setImageNetUrl(Context context, int viewId, String url)
	{
		WebchatComponent.displayImage(context, (ImageView) getView(viewId), url, R.mipmap.article_default, R.mipmap.article_default);
		return this;
	}
}
