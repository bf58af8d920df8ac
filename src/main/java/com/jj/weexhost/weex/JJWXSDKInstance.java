/*
 * Renders Weex pages from a copy kept under the app's files directory when that copy's MD5 matches
 * the hash the server announced for it, and otherwise lets the normal URL render download the
 * bundle. renderByUrl first derives a file key from the URL path, then md5Check compares the local
 * hash for that key with the server hash. Any call that reaches the overridden render afterwards
 * writes the template to disk on an IO thread and records its hash as both the local and the
 * server value. The two static hash maps are shared by every instance in the process and are
 * emptied by appDestroy.
 */
package com.jj.weexhost.weex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.jj.weexhost.constant.Constant;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扩展WXSDKInstance: 缓存已下载的js文件,本地文件与服务端MD5一致时直接用缓存渲染,否则重新下载.
 */
public class JJWXSDKInstance extends WXSDKInstance {

    /**
     * Server hashes keyed by file key, filled through addServerMd5; a key with no entry never
     * matches, so that page is always downloaded.
     */
    private static Map<String, String> MD5_SERVER_MAP = new ConcurrentHashMap<>();
    /**
     * Hash of each cached file, computed at most once per key until a save replaces it or
     * appDestroy clears it.
     */
    private static Map<String, String> MD5_LOCAL_MAP = new ConcurrentHashMap<>();

    private String fileKey;
    /**
     * Set by every renderByUrl call before the download path runs, so saveWeexFile skips rewriting
     * a template that was just read from disk.
     */
    private boolean useCache;
    private Context context;

    public static void addServerMd5(String key, String md5) {
        MD5_SERVER_MAP.put(key, md5);
    }

    public JJWXSDKInstance(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        useCache(pageName, url, options, jsonInitData, flag);
        if (!useCache) super.renderByUrl(pageName, url, options, jsonInitData, flag);
    }

    private void useCache(String pageName, String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        if (Constant.isDev()) {
            useCache = false;
            return;
        }
        markFileKey(url);
        File localFile = getLocalFile();
        if (localFile.exists()) {
            String template = WXFileUtils.loadFileOrAsset(localFile.getAbsolutePath(), context);
            boolean noChange = md5Check(template);
            if (noChange) {
                // Calls the parent's render directly, so the overridden render, which would save
                // the template again, is bypassed.
                super.render(pageName, template, options, jsonInitData, flag);
                useCache = true;
                return;
            }
        }
        useCache = false;
    }

    /**
     * Joins the path segments after the first with underscores, after resolving "." and ".."; for
     * example /app/dist/pages/home.js gives dist_pages_home.js, and a path with fewer than two
     * segments gives an empty key.
     */
    private void markFileKey(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            fileKey = "";
            return;
        }

        List<String> keys = new ArrayList<>();
        for (String t : segments) {
            if (t.equals(".")) {
                // 当前目录,跳过
            } else if (t.equals("..")) {
                keys.remove(keys.size() - 1);
            } else {
                keys.add(t);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < keys.size(); i++) {
            if (i > 1) sb.append("_");
            sb.append(keys.get(i));
        }
        fileKey = sb.toString();
    }

    private File getLocalFile() {

        File parent = new File(context.getFilesDir(), "jsFiles");
        if (!parent.exists()) parent.mkdir();

        return new File(parent, fileKey);
    }

    private boolean md5Check(String template) {
        String md5local = MD5_LOCAL_MAP.get(fileKey);
        if (md5local == null) {
            // Double-checked under the map's lock so two instances rendering the same key hash the
            // file only once.
            synchronized (MD5_LOCAL_MAP) {
                if (MD5_LOCAL_MAP.get(fileKey) == null) {
                    md5local = WXFileUtils.md5(template.getBytes());
                    MD5_LOCAL_MAP.put(fileKey, md5local);
                } else {
                    md5local = MD5_LOCAL_MAP.get(fileKey);
                }
            }
        }

        String md5Server = MD5_SERVER_MAP.get(fileKey);
        // Returns false when the server has no hash for this key, because equals(null) is false.
        return md5local.equals(md5Server);
    }

    @Override
    public void render(String pageName, String template, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        saveWeexFile(template);
        super.render(pageName, template, options, jsonInitData, flag);
    }

    @SuppressLint("CheckResult")
    private void saveWeexFile(String template) {
        if (useCache || Constant.isDev()) return;
        // The write runs on an IO thread, and with no observeOn the success callback runs there
        // too, which is why the map updates are synchronized; fileKey is read when the lambda
        // runs.
        Observable.just(template)
                .map(s -> WXFileUtils.saveFile(getLocalFile().getAbsolutePath(), s.getBytes("UTF-8"), context))
                .subscribeOn(Schedulers.io())
                .subscribe(saved -> {
                    if (saved) {
                        synchronized (MD5_LOCAL_MAP) {
                            String newMd5 = WXFileUtils.md5(template.getBytes());
                            MD5_LOCAL_MAP.put(fileKey, newMd5);
                            // Storing the new hash as the server value too lets the next render of
                            // this key use the file without a new announcement from the server.
                            MD5_SERVER_MAP.put(fileKey, newMd5);
                        }
                    }
                }, Throwable::printStackTrace);
    }

    public static void appDestroy() {
        MD5_SERVER_MAP.clear();
        MD5_LOCAL_MAP.clear();
    }
}
