package com.jj.weexhost.weex.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 打开本地文件：按扩展名取MIME类型，交给能查看该类型的应用
 */
public class OpenFileModule extends WXModule {

    void callBackJS(JSCallback jsCallback, boolean isOk, String msg) {
        if (jsCallback == null)
            return;
        Map<String, Object> map = new HashMap<>();
        map.put("isOk", isOk);
        map.put("msg", msg);
        jsCallback.invoke(map);
    }

    /**
     * @param path 文件路径(如OkJs.download返回的path)，可带file://
     */
    @JSMethod
    public void openFile(String path, JSCallback jsCallback) {
        // The page context is cast to Activity, which the package lookup and startActivity below
        // need.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(path);
        if (!file.isFile()) {
            callBackJS(jsCallback, false, "文件不存在");
            return;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于7.0时
            // This authority is used when the meta-data lookup fails. The meta-data key is read
            // exactly as spelled.
            String authorityStr = "com.jj.app.ywt.fileprovider";
            try {
                // 与CameraUtils相同，取页面Activity的camareAuthority
                ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                authorityStr = activityInfo.metaData.getString("camareAuthority");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            uri = FileProvider.getUriForFile(activity, authorityStr, file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Lets the receiving app read the content Uri without needing its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // Success is reported once the intent is handed off, not when the file is actually
            // shown.
            callBackJS(jsCallback, true, "");
        } catch (ActivityNotFoundException e) {
            callBackJS(jsCallback, false, "没有可以打开该文件的应用");
        }
    }
}
