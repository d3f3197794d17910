/*
 * Shows one image full screen with no title bar and closes when the image is tapped. A non-empty
 * "src" extra is loaded through WebchatComponent.displayImage, otherwise the "pic" path is decoded
 * with ToolUtil.getLoacalBitmap. A missing path or failed decode shows the fail image.
 */
package com.solvevex.certified.activity.othactivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.ToolUtil;

/**
 * 查看大图：extra "src" 为网络图片地址，"pic" 为本地图片路径；点击图片关闭
 */
public class PictureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_picture);
        ImageView ivPicture = (ImageView) findViewById(R.id.iv_picture);
        Bundle bundle = getIntent().getExtras();
        // With no extras both values are null, which leads to the fail image.
        String src = bundle == null ? null : bundle.getString("src");
        String pic = bundle == null ? null : bundle.getString("pic");
        // When both extras are present, "src" wins and "pic" is ignored.
        if (!TextUtils.isEmpty(src)) {
            WebchatComponent.displayImage(this, ivPicture, src, R.mipmap.loading, R.mipmap.fail);
        } else {
            Bitmap bitmap = TextUtils.isEmpty(pic) ? null : ToolUtil.getLoacalBitmap(pic);
            if (bitmap != null) {
                ivPicture.setImageBitmap(bitmap);
            } else {
                ivPicture.setImageResource(R.mipmap.fail);
            }
        }
        // The whole image acts as the close button.
        ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
