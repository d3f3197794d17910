/*
 * Shows pictures as a grid of pickable items, loading each by URL and keying the selection on its
 * media id. Two static lists are updated together on every click: mFielIds holds media ids and
 * mSelectedImages holds URLs, and each new adapter resets both. Single mode allows at most one
 * pick and otherwise the limit is nine. After every click the media-id count is broadcast under
 * SELECT_IMAGE_COUNT.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.entity.WeixinPicture;
import com.solvevex.certified.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的适配器
 */
public class SelectWeixinPictureAdapter extends CommonAdapter<WeixinPicture>
{
	//图片网络路径
	public static List<String> mSelectedImages ;
	//图片file id
	public static List<String> mFielIds;
	
	//数据集合
	List<WeixinPicture> mDatas;
	/**
	 * True limits the selection to one picture and skips the limit toast.
	 */
	boolean single;

	public SelectWeixinPictureAdapter(Context context, List<WeixinPicture> mDatas, int itemLayoutId,boolean single)
	{
		super(context, mDatas, itemLayoutId);
		mSelectedImages = new ArrayList<String>();
		mFielIds = new ArrayList<String>();
		this.mDatas = mDatas;
		this.single = single;
	}

	@Override
	public void convert(final ViewHolder helper, final WeixinPicture item)
	{
		//设置no_pic
		helper.setImageResource(R.id.id_item_image, R.mipmap.article_default);
		//设置no_selected
		helper.setImageResource(R.id.id_item_select, R.mipmap.mass_voice_not_selected);

		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);

		//加载图片
		WebchatComponent.displayImage(
				mContext,
				mImageView,item.getUrl(),
				R.mipmap.article_default,
				R.mipmap.article_default);
		//设置图片地址
		helper.setImageNetUrl(
				mContext,
				R.id.id_item_image,
				item.getUrl());

		mImageView.setColorFilter(null);
		//设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			//选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v)
			{
				// 已经选择过该图片
				if (mFielIds.contains(item.getMedia_id()))
				{
					mFielIds.remove(item.getMedia_id());
					mSelectedImages.remove(item.getUrl());
					mSelect.setImageResource(R.mipmap.mass_voice_not_selected);
					mImageView.setColorFilter(null);
				} else
				// 未选择该图片
				{
					if (single){
						// In single mode a second pick is ignored without a message; the earlier
						// pick has to be deselected first.
						if (mFielIds.size()<1){
							mFielIds.add(item.getMedia_id());
							mSelectedImages.add(item.getUrl());
							mSelect.setImageResource(R.mipmap.mass_voice_selected);
							mImageView.setColorFilter(Color.parseColor("#77000000"));
						}
					}else{
						if (mFielIds.size()<9){
							mFielIds.add(item.getMedia_id());
							mSelectedImages.add(item.getUrl());
							mSelect.setImageResource(R.mipmap.mass_voice_selected);
							mImageView.setColorFilter(Color.parseColor("#77000000"));
						}else{
							//显示不能再增加
							ToastUtils.showToast(mContext,"一次最多上传9张图片");
						}
					}
				}

				//发送广播通知已选图片数量
				Intent intent = new Intent("SELECT_IMAGE_COUNT");
				// Sent after every click, including ignored ones, with the number of media ids
				// picked.
				intent.putExtra("count",mFielIds.size());
				mContext.sendBroadcast(intent);
			}
		});


		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mFielIds.contains(item.getMedia_id()))
		{
			mSelect.setImageResource(R.mipmap.mass_voice_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
	}

	public List<String> getSelectedImages()
	{
		return mSelectedImages;
	}
	
	/**
	 * Returns the static list of picked media ids itself.
	 */
	public List<String> getFileIds()
	{
		return mFielIds;
	}

	public void addData(List<WeixinPicture> list){
		mDatas.addAll(list);
		notifyDataSetChanged();
	}

	public void removeAllItem(){
		// Empties the rows without redrawing and leaves both selection lists untouched.
		mDatas.clear();
	}
}
