/*
 * Lets the user pick one image and mass-send it from the current account. Picking starts an
 * activity for a result. The WeChat material picker returns a file id and a preview URL. The album
 * picker returns a content URI, which is resolved to a file path, copied into the app directory
 * and compressed when large. onActivityResult records the source in fromWechat, along with fileId
 * or localFilaPath, and shows the selected page. On confirm, a WeChat image is sent straight away
 * by its id, while a local file is first uploaded on a worker thread to get a media_id and then
 * goes through the same send call.
 */
package com.solvevex.certified.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.material_activity.WechatImageActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.SureDialog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mass-sends one image. The image comes either from WeChat materials (request 0) or from the local
 * album (request 1). fromWechat says whether the current selection came from WeChat.
 */
public class ImageFragment extends Fragment {
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This page and selectedPage are the two alternatives that showPage toggles; only one is
     * visible at a time.
     */
    private LinearLayout notSelectedPage;

    private LinearLayout selectedPage;

    private LinearLayout selectFromWechat;

    private LinearLayout selectFromLocal;

    private ImageView selectedShowImageView;

    private LinearLayout massDeleteLinear;

    private LinearLayout massReselectLinear;

    private LinearLayout massSendLinear;

    /**
     * Captured once when the view is created. Every upload and send uses its auth id, so an
     * account change after that isn't seen by this fragment.
     */
    private CurAccount curAccount;

    public ImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_mass_image,container,false);
        notSelectedPage = (LinearLayout) view.findViewById(R.id.image_blank);
        selectedPage = (LinearLayout) view.findViewById(R.id.selected_blank);
        selectFromWechat = (LinearLayout) view.findViewById(R.id.select_from_wechat);
        selectFromLocal = (LinearLayout) view.findViewById(R.id.select_from_local);
        selectedShowImageView = (ImageView) view.findViewById(R.id.selected_image);

        massDeleteLinear = (LinearLayout) view.findViewById(R.id.mass_delete);
        massDeleteLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelete();
            }
        });

        massReselectLinear = (LinearLayout) view.findViewById(R.id.mass_reselect);
        massReselectLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reselect reopens the picker of the source the current selection came from.
                if (fromWechat)
                    openWechatImage();
                else
                    openPhotoAlbum();
            }
        });
        curAccount = WebchatComponent.getCurrentAccountInfo();
        massSendLinear = (LinearLayout) view.findViewById(R.id.mass_send);
        massSendLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SureDialog.showNotice(getActivity(), "确定", "确认发送吗？", new SureDialog.Callback() {
                    @Override
                    public void exec() throws IOException {
                        // The loading dialog is created only after confirmation, and each send
                        // path hides it when it finishes or fails.
                        final LoadingDialog dialog = new LoadingDialog(getActivity());
                        dialog.showIndicator("正在群发...");
                        // fromWechat picks which of the two ids onActivityResult stored gets sent:
                        // fileId or localFilaPath.
                        if(fromWechat) {
                            sendWechatImage(fileId, dialog);
                        }else{
                            sendPhotoAlbum(localFilaPath, dialog);
                        }
                    }
                });
            }
        });

        showPage(false);
        bindClick();
        return view;
    }

    /**
     * uploadCoverPic returns its JSON result directly, so the upload runs on a new thread to keep
     * the main thread free. Every UI change is posted back to the main looper.
     */
    private void sendPhotoAlbum(final String path, final LoadingDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject res = WxbHttpComponent.getInstance().uploadCoverPic(path, curAccount.getAuth_id());

                    final String media_id;
                    final int ret;
                    final String msg;
                    // A response without errcode counts as -1, so it fails like any non-zero code.
                    if (res.has("errcode"))
                        ret = res.getInt("errcode");
                    else
                        ret = -1;
                    if (res.has("msg"))
                        msg = res.getString("msg");
                    else
                        msg = "";
                    // The indicator is hidden here and the thrown exception lands in the catch
                    // below, which hides it again and shows the failure toast. For example,
                    // errcode 5 with msg "x" ends as a toast, not as an error message built from
                    // them.
                    if (ret != 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hideIndicator();
                            }
                        });
                        throw new Exception("群发失败" + msg + ret);
                    }

                    // The upload's data.media_id becomes the id for the same send call that WeChat
                    // images use, started from the main looper.
                    media_id = res.getJSONObject("data").getString("media_id");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendWechatImage(media_id, dialog);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hideIndicator();
                            ToastUtils.showToast(getActivity(), "群发失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the media id as type "image" for both sources. On a non-zero errcode the failure toast
     * adds the server msg and code, while a response that doesn't parse shows the plain failure
     * toast.
     */
    private void sendWechatImage(String media_id, final LoadingDialog dialog) {
        WxbHttpComponent.getInstance().sendMaterialAction(curAccount.getAuth_id(), media_id, "image", new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    final int ret = jsonObject.getInt("errcode");
                    final String msg;
                    if(jsonObject.has("msg")) {
                        msg = jsonObject.getString("msg");
                    }else{
                        msg = "";
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is checked for null because this method can be called
                            // with a null dialog.
                            if (dialog != null) {
                                dialog.hideIndicator();
                            }
                            if (ret == 0) {
                                ToastUtils.showToast(getActivity(), "群发成功");
                            } else {
                                ToastUtils.showToast(getActivity(), "群发失败 " + msg + ret);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.hideIndicator();
                            }
                            ToastUtils.showToast(getActivity(), "群发失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * True shows the preview with its delete, reselect and send actions; false shows the two
     * source choices.
     */
    public void showPage(boolean isSelected){
		if (isSelected) {
			notSelectedPage.setVisibility(View.GONE);
            selectedPage.setVisibility(View.VISIBLE);
        }else {
            notSelectedPage.setVisibility(View.VISIBLE);
            selectedPage.setVisibility(View.GONE);
        }
	}
    private void bindClick() {
        selectFromWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWechatImage();
            }
        });
        selectFromLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoAlbum();
            }
        });
    }

    private void openPhotoAlbum() {
        // If external storage isn't writable, it only asks for permission through ToolUtil and
        // opens no picker, so the user must tap again after granting it.
        File sd = Environment.getExternalStorageDirectory();
        if (!sd.canWrite())
            ToolUtil.getReadFilePermission(getActivity());
        else {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
                intent.setType("image/*");
                startActivityForResult(intent,1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(),"error",Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openWechatImage() {
        Intent intent = new Intent(getActivity(),WechatImageActivity.class);
        intent.putExtra("single",0);
        // Request code 0 routes the picker's result to the WeChat branch of onActivityResult.
        startActivityForResult(intent,0);
    }

    /**
     * Returns to the source choices and clears the preview. fromWechat, fileId and localFilaPath
     * keep their values.
     */
    private void showDelete(){
        showPage(false);
        selectedShowImageView.setImageBitmap(null);
    }

    /**
     * Source of the current selection, set on each successful pick; it starts false until an image
     * is picked.
     */
    private boolean fromWechat;
    private String fileId;
    private String localFilaPath;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled pick, or any other request code, leaves the current selection as it is.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK){
            showPage(true);
            fromWechat = true;
            if(data.hasExtra("cdn_url")) {
                // The picker returns lists, and only the first entry of cdn_url and of file_id is
                // used.
                String cdn_url = data.getStringArrayListExtra("cdn_url").get(0);
                fileId = data.getStringArrayListExtra("file_id").get(0);
                WebchatComponent.displayImage(getActivity(), selectedShowImageView, cdn_url, R.mipmap.article_default, R.mipmap.article_default);
            }
        }else if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            showPage(true);
            fromWechat = false;
            Uri originalUri = data.getData();
            String path = uri2filePath(originalUri);
            // An image without a file path can't be copied or sent, so the selection is cleared.
            if (path == null || path.equals("")) {
                showDelete();
                Toast.makeText(getActivity(),"error",Toast.LENGTH_LONG).show();
                return;
            }
            // The copy is named by the current time in milliseconds, so each album pick makes a
            // new file in the app directory.
            File toFile = new File(MyApplication.appFileDir ,System.currentTimeMillis() + ".jpg");
            ToolUtil.copyfile(new File(path),toFile, true);
            // The threshold is 500*1025 = 512,500 bytes. Smaller files are sent as copied.
            if (toFile.length() > 500*1025) {
                ToolUtil.compressBitmap(toFile.getAbsolutePath(),0.5f,0.5f,500);
            }
            // The path sent later is the app's copy, not the picked original.
            localFilaPath = toFile.getAbsolutePath();
            selectedShowImageView.setImageBitmap(ToolUtil.getLoacalBitmap(localFilaPath));
        }
    }

    /**
     * Resolves a content URI to a filesystem path through MediaStore's DATA column. It returns ""
     * when nothing is found, which onActivityResult treats as a failed pick. Media-provider
     * document URIs on KitKat and later are looked up by image _ID in the external images table,
     * and every other URI is queried directly.
     */
    private String uri2filePath(Uri uri) {
        String path="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(MyApplication.getMyContext(), uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The media provider's IDs are "image:42": the part after ':' is used as the image _ID.
            // Other providers' IDs (a download's "42") are no image _ID: they are queried as URIs.
            String wholeID = DocumentsContract.getDocumentId(uri);
            // 使用':'分割
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA };

            // where id=selection
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[] { id }, null);
            int columnIndex = cursor.getColumnIndex(column[0]);

            // Only the first matching row is used; with no match the path stays "".
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            // A null cursor gives -1 here, so the check below skips the lookup instead of calling
            // into a null cursor.
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Without a provider, a DATA column or a row, the path stays "".
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        }
        return path;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
    }
}
