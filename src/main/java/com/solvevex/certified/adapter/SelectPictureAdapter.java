/*
 * Shows the image file names of one folder as a grid of pickable thumbnails. The selection is
 * keyed on the full path dirPath + "/" + name and kept in the static mSelectedImage list, which
 * each new adapter resets. Clicking a thumbnail toggles its path, up to nine, and broadcasts the
 * new count under the action SELECT_IMAGE_COUNT.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.solvevex.certified.R;
import com.solvevex.certified.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的适配器
 */
public class SelectPictureAdapter extends CommonAdapter<String>
{
	/**
	 * 文件夹路径
	 */
	private String mDirPath;
	/**
	 * 存储的是选中的图片的绝对路径
	 */
	public static List<String> mSelectedImage ;

	public SelectPictureAdapter(Context context, List<String> mDatas, int itemLayoutId, String dirPath)
	{
		super(context, mDatas, itemLayoutId);
		this.mDirPath = dirPath;
		mSelectedImage = new ArrayList<String>();
	}

	@Override
	public void convert(final ViewHolder helper, final String item)
	{
		//设置no_pic
		helper.setImageResource(R.id.id_item_image, R.mipmap.article_default);
		//设置no_selected
		helper.setImageResource(R.id.id_item_select, R.mipmap.mass_voice_not_selected);
		//设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);

		mImageView.setColorFilter(null);
		//设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			//选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v)
			{
				// 已经选择过该图片
				if (mSelectedImage.contains(mDirPath + "/" + item))
				{
					mSelectedImage.remove(mDirPath + "/" + item);
					mSelect.setImageResource(R.mipmap.mass_voice_not_selected);
					mImageView.setColorFilter(null);
				} else
				// 未选择该图片
				{
					// When nine paths are already picked, a click only shows a toast, yet the
					// broadcast below still sends the unchanged count.
					if (mSelectedImage.size()<9){
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(R.mipmap.mass_voice_selected);
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}else{
						//显示不能再增加
						ToastUtils.showToast(mContext,"一次最多上传9张图片");
					}
				}

				//发送广播通知已选图片数量
				Intent intent = new Intent("SELECT_IMAGE_COUNT");
				intent.putExtra("count",mSelectedImage.size());
				mContext.sendBroadcast(intent);
			}
		});


		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item))
		{
			mSelect.setImageResource(R.mipmap.mass_voice_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
	}

	public List<String> getSelectedImages()
	{
		// Returns the static list itself, so later clicks change what the caller already holds.
		return mSelectedImage;
	}

}
