/*
 * Binds fan rows, each a string map, to a selectable list: getView shows the message time, a round
 * head image and a nickname, and draws a check mark for rows whose position string is in
 * listCheck. Preselected fans arrive as openids in choosedFans and become listCheck entries the
 * first time their row is drawn. Clicking a row toggles both listCheck and the 0/1 tag on ivCheck,
 * unless chooseAll has turned selection off; cleanAll turns it back on.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectAuthorFansAdapter extends BaseAdapter {

	/**
	 * Stored as the row view's tag so that a recycled row reuses the views it already found. The
	 * tag on ivCheck holds 0 or 1, and the click listener reads it.
	 */
	public class ViewHolder implements Cloneable{

		

		public TextView tvMessageTime;
		public TextView tvFansNickname;
		public ImageView ivFansHead;
		//标记是否选择
		public ImageView ivCheck;
		private LinearLayout item;
		//列表的当前数据
		public HashMap<String, String> hmData;
	}

	public List<HashMap<String, String>> messageData;
	private Context mContext;
	//默认无选中,选择行号，暂记录，下次做取消选中使用
	public List<String> listCheck = new ArrayList<>();
	/**
	 * Holds openids. Deselecting a row blanks its entry to "" so the row is not rechecked when it
	 * is redrawn.
	 */
	public List<String> choosedFans = new ArrayList<>();//用于判断全选后的选中用户
	boolean canSelect = true;//判断是否可以进行选择

	public SelectAuthorFansAdapter(List<HashMap<String, String>> lstMessageData, Context context,ArrayList<String> choosedFans){
		messageData = lstMessageData;
		mContext = context;
		this.choosedFans = choosedFans;
	}

	@Override
	public int getCount() {
		return messageData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so rows must be read through messageData or the
		// holder's hmData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try
		{
			ViewHolder holder;
			if (convertView == null) {
				//首次加载私信item的时候，见convertView置空,避免setTag 为空的bug.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_fans,
						parent, false);//不根轴viewGroup绑定

				//窗体复用对象
				holder = new ViewHolder();

				//绑定各控件
				holder.ivFansHead = (ImageView)convertView.findViewById(R.id.fans_head);
				holder.ivCheck = (ImageView)convertView.findViewById(R.id.iv_item_fans_select);
				holder.tvFansNickname = (TextView)convertView.findViewById(R.id.fans_nickname);
				holder.tvMessageTime = (TextView)convertView.findViewById(R.id.message_time);
				holder.item=(LinearLayout) convertView.findViewById(R.id.ll_item_fans_select);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			//当前列的数据
			final HashMap<String, String> row = messageData.get(position);

			//消息发送时间处理，更友善的提示用户该消息的时间
			String dealSendDatatime = ToolUtil.formatDataTime(
					Integer.parseInt(messageData.get(position).get("msg_create_time")), "MM-dd HH:mm");

			//设置私信发送的时间
			holder.tvMessageTime.setText(dealSendDatatime);

			// When headimgurl is missing, null or empty, the default head is shown for this row.
			String fansUrl = "";
			if (row.containsKey("headimgurl")){
				fansUrl = messageData.get(position).get("headimgurl");
			}
			//加载粉丝头像
			if(fansUrl != null && !"".equals(fansUrl)){
				//加载网络图片,utils图片加载工具类
				WebchatComponent.displayRoundImage(mContext,holder.ivFansHead,
						fansUrl, R.mipmap.icon_user, R.mipmap.icon_user,10);
			} else {
				// 无头像显示默认头像，复用的行不再显示上一位粉丝的头像
				WebchatComponent.displayRoundImage(mContext,holder.ivFansHead,
						"", R.mipmap.icon_user, R.mipmap.icon_user,10);
			}

			//加载完一个holder对象，设置一次hmData
			holder.hmData = messageData.get(position);

			//缓存对象
			convertView.setTag(holder);

			//最新昵称
			String latestNickname = row.get("remark");

			//微信昵称
			String wechatName = row.get("nickname");

			// The label stays empty unless both remark and nickname are present. An empty remark
			// shows the nickname alone; otherwise remark "Tom" with nickname "tom88" gives
			// "Tom（tom88）".
			String fansNickname = "";
			if( wechatName != null && latestNickname != null){

				if("".equals(latestNickname)){

					fansNickname = wechatName;
				}else{

					fansNickname = latestNickname+"（"+wechatName+"）";
				}
			}
			holder.tvFansNickname.setText(fansNickname);

			// Reset first because a recycled holder may still carry the previous row's tag; the
			// checks below raise it to 1 when needed.
			holder.ivCheck.setTag(0);//没选中
			//判断此用户是否之前被选中
			if(choosedFans.size()>0) {
				for (int i = 0; i < choosedFans.size(); i++) {
					// A match records this position in listCheck once, so a preselected fan stays
					// checked on every later redraw.
					if(row.get("openid").equals(choosedFans.get(i))) {
						//如果选中，在列表中显示选中状态
						if(!listCheck.contains(position+"")) {
							listCheck.add(position + "");
						}
						holder.ivCheck.setTag(1);//标记为选中状态
					}
				}
			}



			//如果选中，在列表中显示选中状态
			if (listCheck.contains(position+"")) {
				holder.ivCheck.setImageResource(R.mipmap.mass_voice_selected);
				holder.ivCheck.setTag(1);
			} else {
				holder.ivCheck.setImageResource(R.mipmap.mass_voice_not_selected);
			}

			//item设置监听，切换选中状态
			holder.item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (canSelect){
						//标记是否选择
						int isSelect =(int) holder.ivCheck.getTag();
						// The tag set in getView decides the direction: 0 adds the position, and 1
						// removes it.
						if (isSelect == 0){
							holder.ivCheck.setImageResource(R.mipmap.mass_voice_selected);
							//记录选中状态
							listCheck.add(position+"");
							//更改标记状态
							holder.ivCheck.setTag(1);
						}else {
							holder.ivCheck.setImageResource(R.mipmap.mass_voice_not_selected);
							listCheck.remove(position+"");
							holder.ivCheck.setTag(0);

							//移除全选中选中状态
							if(choosedFans.size()>0) {
								for (int i = 0; i < choosedFans.size(); i++) {
									// Blanking the entry instead of removing it keeps the other
									// indices of choosedFans in place.
									if(row.get("openid").equals(choosedFans.get(i))) {
										//取消选中状态
										choosedFans.set(i,"");
									}
								}
							}
						}
					}

				}
			});
		}
		catch (Exception e)
		{
			// Any failure while binding is printed, and the view is returned as far as it was
			// filled.
			e.printStackTrace();
		}

		return convertView;
	}
	/**
	 * 添加用户选择全部
	 * @param moreData
	 * @param chooseAll
	 * @return
	 */
	public boolean add(List<HashMap<String, String>> moreData ,boolean chooseAll){
		//新数据在列表中的起始行号
		int start = messageData.size();
		// With chooseAll, each appended row also gets its position recorded. For example, 20
		// existing rows plus 5 new ones add "20" to "24".
		for(int i=0;i<moreData.size();i++){
			//加入
			messageData.add(moreData.get(i));
			if (chooseAll){
				listCheck.add((start + i)+"");
			}

		}

		//更新ListView.
		notifyDataSetChanged();
		return true;
	}

	/**
	 * 切换tab的时候，刷新一下数据
	 * @return
	 */
	public boolean clear(){
		//更新ListView.
		messageData = new ArrayList<>();
		// listCheck is reset along with the rows because its positions would point at the wrong
		// rows; choosedFans is kept.
		listCheck = new ArrayList<>();
		notifyDataSetChanged();
		return true;
	}

	/**
	 * 全选
	 */
	public void chooseAll(){
		// Marks every current row by position and clears choosedFans. Clicks are ignored until
		// cleanAll runs.
		canSelect = false;
		choosedFans = new ArrayList<>();
		listCheck = new ArrayList<>();
		for (int i = 0; i < messageData.size(); i++) {
			listCheck.add(i+"");
		}
		notifyDataSetChanged();
	}

	/**
	 * 全清
	 */
	public void cleanAll(){
		canSelect = true;//恢复选择状态
		choosedFans = new ArrayList<>();
		listCheck = new ArrayList<>();
		notifyDataSetChanged();
	}
	public void setData(List<HashMap<String,String>> userList) {
		// Swaps the rows without redrawing and keeps listCheck as it is.
		messageData = userList;
	}
}
