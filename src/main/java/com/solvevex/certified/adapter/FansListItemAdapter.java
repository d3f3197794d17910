/*
 * Shows FansEntity followers in fans_list_item rows. getView inflates a row only when no recycled
 * view is given and stores a ViewHolder in its tag, and initializeViews fills the avatar, display
 * name and follow time on every bind. add appends entries and redraws, and clear swaps in a new
 * empty list.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.entity.FansEntity;
import com.solvevex.certified.utils.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 粉丝数据的显示缓存
 *
 */

public class FansListItemAdapter extends BaseAdapter {

    /**
     * Held by reference, so add also grows the list the caller passed in.
     */
    private List<FansEntity> objects = null;


    private LayoutInflater layoutInflater;
    private Context context;

    public FansListItemAdapter(Context context, List<FansEntity> fansresources) {
        this.objects = fansresources;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public FansEntity getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflated with a null parent, so the root layout params from the XML are not applied.
            convertView = layoutInflater.inflate(R.layout.fans_list_item, null);
            final ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        // Runs on both fresh and reused views, so each shown field is rewritten for the current
        // entity.
        initializeViews(getItem(position), (ViewHolder) convertView.getTag());

        return convertView;
    }

    private void initializeViews( final FansEntity object, ViewHolder holder) {
        // Keeps the bound entity on the holder, so code holding the view can reach its data.
        holder.mData = object;
        //粉丝头像
        WebchatComponent.displayImage(context,holder.fansHead,object.getHeadimgurl(),R.mipmap.gzh_avatar,R.mipmap.gzh_avatar);
        //粉丝昵称
        String fansName;
        //如果粉丝创建的备注名称为空，则直接切换为创建名称
        if ("".equals(object.getRemark())) {
            fansName = object.getNickname();
        } else {
            //需要显示粉丝创建备注名称和粉丝微信名称
            fansName = "(" + object.getRemark() + ")" + object.getNickname();
        }
        // Example: remark "Tom" with nickname "tom88" shows "(Tom)tom88", and an empty remark
        // shows just "tom88".
        holder.fansNickname.setText(fansName);
        // A subscribe time of 0 skips this line. Otherwise the "yyyy-MM-dd HH:mm" pattern yields
        // 16 characters, and substring(0,16) keeps all of them.
        if (object.getSubscribe_time() !=0) {
            String time = ToolUtil.formatDataTime(object.getSubscribe_time(),"yyyy-MM-dd HH:mm");
            holder.tvFansAttendTime.setText("关注于："+time.substring(0,16));
        }
    }

    public class ViewHolder {
        //粉丝头像
        private ImageView fansHead;
        //粉丝昵称
        private EmojiconTextView fansNickname;
        //粉丝组名称
        private TextView fansGroupname;
        public FansEntity mData;
        private TextView tvFansAttendTime ;

        public ViewHolder(View view){
            fansHead = (ImageView) view.findViewById(R.id.fans_head);
            fansNickname = (EmojiconTextView) view.findViewById(R.id.fans_nickname);
            fansGroupname = (TextView) view.findViewById(R.id.fans_groupname);
            tvFansAttendTime = (TextView) view.findViewById(R.id.tv_fans_attend_time);
        }
    }
    public void add(List<FansEntity> list) {
        // An empty list is ignored and no refresh happens.
        if (list.size() > 0) {
            objects.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        // Creates a new list rather than clearing the shared one, and does not call
        // notifyDataSetChanged.
        objects = new ArrayList<>();
    }

}
