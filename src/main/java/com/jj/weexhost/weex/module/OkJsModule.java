/*
 * Weex module that forwards HTTP posts, uploads and file downloads to OkJs and OkDownload and
 * reports the results to JavaScript. The post methods wrap the callback in an OkJs listener that
 * uses invokeAndKeepAlive, so the same callback can be called more than once; the listener drops
 * the type argument it receives. download first looks up a cached path by id in the file_path
 * table of SPUtils and returns it if the file still exists. Otherwise it adds the _sk value to .do
 * URLs, downloads into the document cache directory and records the new path under the same id.
 */
package com.jj.weexhost.weex.module;

import android.util.ArrayMap;

import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.https.OkDownload;
import com.jj.weexhost.https.OkJs;
import com.jj.weexhost.tool.AppFileUtils;
import com.jj.weexhost.tool.SPUtils;
import com.jj.weexhost.tool.UtilPub;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * OkHttp3 的 okHttp 网络处理类
 */

public class OkJsModule extends WXModule {


    /**
     * POST 请求
     *
     * @param requestJson 新的对象的 JSON
     * @param url         URL 地址
     * @param js          Js 语句返回
     */
    @JSMethod
    public void post(String requestJson, String url, final JSCallback js) {
        OkJs okJs = new OkJs((ret, type) -> js.invokeAndKeepAlive(ret));
        okJs.post(requestJson, url, "");
    }

    /**
     * POST 图片
     *
     * @param map Map Key参数
     *            url POST URL 地址
     *            type 类型
     *            其余 key 键 value 值
     * @param js  Js 语句返回
     */
    @JSMethod
    public void postPic(Map<String, String> map, final JSCallback js) {
        OkJs okJs = new OkJs((ret, type) -> js.invokeAndKeepAlive(ret));
        // type and url are removed from the map, so only the remaining entries reach okJs.postPic
        // as its extra key/value pairs.
        String type = map.remove("type");
        String url = map.remove("url");
        okJs.postPic(type, url, map);
    }


    /**
     * POST 文件
     *
     * @param map Map Key参数
     *            url 本地文件路径
     *            type 类型
     * @param js  Js 语句返回
     */
    @JSMethod
    public void postFile(Map<String, String> map, final JSCallback js) {
        OkJs okJs = new OkJs((ret, type) -> js.invokeAndKeepAlive(ret));
        String type = map.remove("type");
        String url = map.remove("url");
        // Here url is a local file path, not an address; the removed type and url keys no longer
        // appear in the map given to postFile.
        File file = new File(url);
        okJs.postFile(file, type, map);
    }

    /**
     * Js 语句下载，已下载过的文件直接返回本地路径
     *
     * @param map Map Key参数
     *            url GET URL 地址
     *            file_name 文件名
     *            id 文件标识
     * @param js  Js 回调
     */
    @JSMethod
    public void download(Map<String, String> map, final JSCallback js) {
        final String url = map.get("url");
        final String file_name = map.get("file_name");
        final String id = map.get("id");
        String file_Path = SPUtils.getString("file_path", id);
        // A stored path whose file has been deleted falls through to a fresh download, and the
        // download overwrites the stored entry.
        if (file_Path != null && new File(file_Path).exists()) {
            ArrayMap<String, String> param = new ArrayMap<>();
            param.put("path", file_Path);
            js.invoke(param);
        } else {
            String url_param = url;
            if (url_param.contains(".do") && UtilPub.isNotEmpty(Constant._skvalue)) {
                if (url_param.contains("?")) {
                    url_param += "&";
                } else {
                    url_param += "?";
                }
                url_param += "_sk=" + Constant._skvalue;
            }
            OkDownload okDownload = new OkDownload((ret, type) -> {
                // The path is stored only when OkDownload reports a finished file, so the next
                // call with the same id returns it without downloading.
                SPUtils.putString("file_path", id, ret.getAbsolutePath());
                ArrayMap<String, String> param = new ArrayMap<>();
                param.put("path", ret.getAbsolutePath());
                js.invoke(param);
            });
            File documentDir = AppFileUtils.getExternalCacheDir(mWXSDKInstance.getContext(), "document");
            // A file_name that resolves outside documentDir yields no file, and that case is
            // answered with an error map instead of a download.
            File file = isInsideDir(documentDir, file_name) ? AppFileUtils.createNewFile(documentDir, file_name) : null;
            if (file == null || !file.exists()) {
                ArrayMap<String, String> param = new ArrayMap<>();
                param.put("error", "无法下载");
                js.invoke(param);
            } else {
                okDownload.download(url_param, file, "");
            }
        }
    }

    /**
     * Canonical paths are compared so that .. segments are resolved first. For example, dir
     * /c/document with name ../x gives /c/x, which lacks the /c/document/ prefix, so the result is
     * false. The trailing separator is appended so that /c/documents2 does not count as inside
     * /c/document.
     */
    private static boolean isInsideDir(File dir, String name) {
        if (dir == null || name == null) {
            return true;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
