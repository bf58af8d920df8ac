/*
 * Lets a script pick an image from the device gallery and receive its file path. chooseImg stores
 * the callback and starts the system picker for a result under a private request code. When
 * onActivityResult is delivered with that code, the returned content URI is resolved to a path
 * through the MediaStore DATA column. The script is then answered with isOk, msg and data.
 */
package com.jj.weexhost.weex.module;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class ChooseImgModule extends WXModule {



    /**
     * The request code that marks results from this module's picker; results with other codes are
     * ignored here.
     */
    private final int RESULT_CHOOSE_PHOTO = 4524;
    JSCallback mCallBack;
    Activity thisActivity;

    /**
     * Every answer has the same shape: isOk, msg, and data holding the path or an empty string.
     */
    void callBackJS(boolean isOk, String msg, String data) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("isOk", isOk);
        map.put("msg", msg);
        map.put("data", data);

        mCallBack.invoke(map);
    }

    @JSMethod
    public void chooseImg(JSCallback callback) {

        if (callback==null){
            return;
        }
        // The activity is cached on first use; the context is cast to Activity because
        // startActivityForResult needs one.
        if(thisActivity==null){
            thisActivity =(Activity)mWXSDKInstance.getContext();
        }
        //获取上下文和回调对象
        mCallBack = callback;
        albumChoose();
    }

    private void albumChoose() {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        this.thisActivity.startActivityForResult(intent, RESULT_CHOOSE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==RESULT_CHOOSE_PHOTO){
            if (resultCode == Activity.RESULT_OK && data != null) {
                //这里可以对选择的照片进行一些处理，比如返回这个照片的路径，然后在上传服务器等
                Uri uri = data.getData();
                //将uri转化为本地路径
                String[] columns = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.thisActivity.getContentResolver().query(uri, columns, null, null, null);
                cursor.moveToFirst();

                // DATA holds the file path of the picked row; the first row is read.
                int columnIndex = cursor.getColumnIndex(columns[0]);
                String picturePath = cursor.getString(columnIndex);

                callBackJS(true, "", picturePath);
                cursor.close();
            } else {
                // A cancelled pick or an empty result answers isOk false with a failure message.
                callBackJS(false, "选择图片失败", "");
            }
        }
    }
}
