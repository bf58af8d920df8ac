/*
 * Sets up the whole process when the app starts. It starts MyService, creates the activity list
 * and the static instance, turns on the screen helper, and starts the Weex SDK with custom image,
 * HTTP, URI and WebSocket adapters. It then sets up Universal Image Loader and registers the
 * project's Weex modules and components under the names that page scripts use. The activity list
 * and the static reference let exitApp finish every tracked activity from anywhere, and then call
 * JJWXSDKInstance.appDestroy.
 */
package com.jj.weexhost.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.RudenessScreenHelper;
import com.jj.weexhost.weex.JJWXSDKInstance;
import com.jj.weexhost.weex.MyService;
import com.jj.weexhost.weex.adapter.ImageAdapter;
import com.jj.weexhost.weex.adapter.WXHttpAdapter;
import com.jj.weexhost.weex.adapter.WXUriAdapter;
import com.jj.weexhost.weex.adapter.websocket.DefaultWebSocketAdapterFactory;
import com.jj.weexhost.weex.component.GifImage;
import com.jj.weexhost.weex.component.JJWXA;
import com.jj.weexhost.weex.component.web.JJWXWeb;
import com.jj.weexhost.weex.module.AppGloablModule;
import com.jj.weexhost.weex.module.AudioModule;
import com.jj.weexhost.weex.module.BodyTestModule;
import com.jj.weexhost.weex.module.CameraModule;
import com.jj.weexhost.weex.module.ChooseImgModule;
import com.jj.weexhost.weex.module.JJModalModule;
import com.jj.weexhost.weex.module.JJStorageModule;
import com.jj.weexhost.weex.module.JJWXNavigtorModule;
import com.jj.weexhost.weex.module.JJWebSocketModule;
import com.jj.weexhost.weex.module.LocationModule;
import com.jj.weexhost.weex.module.OcrModule;
import com.jj.weexhost.weex.module.OkJsModule;
import com.jj.weexhost.weex.module.OpenFileModule;
import com.jj.weexhost.weex.module.PhoneModule;
import com.jj.weexhost.weex.module.QrCodeModule;
import com.jj.weexhost.weex.module.SignatureModule;
import com.jj.weexhost.weex.module.dsprint.DSBlueToothModule;
import com.jj.weexhost.weex.module.picker.JJWXPickersModule;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * Static handle to the running Application, assigned in onCreate; exitApp reaches the activity
     * list through it, so it only works after onCreate has run.
     */
    @SuppressLint("StaticFieldLeak")
    public static MyApplication application;
    /**
     * Activities registered through addActivity_, each held at most once, so that
     * removeALLActivity_ can finish them all together.
     */
    private List<Activity> oList;

    @Override
    public void onCreate() {
        super.onCreate();
        startService();
        oList = new ArrayList<Activity>();
        // Assigned after oList is created, so any caller that reaches the list through the static
        // handle finds it ready.
        application = this;
        openDb();

        //适配屏幕
        RudenessScreenHelper helper = new RudenessScreenHelper(this, 1080);
        helper.activate();

        // The adapters travel inside InitConfig, so they have to be built before
        // WXSDKEngine.initialize receives the config on the next step.
        InitConfig config = new InitConfig.Builder()
                .setImgAdapter(new ImageAdapter())
                .setHttpAdapter(new WXHttpAdapter())
                .setURIAdapter(new WXUriAdapter())
                .setWebSocketAdapterFactory(new DefaultWebSocketAdapterFactory())
                .build();
        WXSDKEngine.initialize(this, config);
        initImageLoader(getApplicationContext());
        // The Weex debuggable flag follows Constant.isDev(), not BuildConfig.DEBUG.
        WXEnvironment.setApkDebugable(Constant.isDev());
        // All registrations share one try block, so a WXException from any one of them skips every
        // registration after it.
        try {
            //navigator插件
            WXSDKEngine.registerModule("navigator", JJWXNavigtorModule.class);
            //storage插件
            WXSDKEngine.registerModule("storage", JJStorageModule.class, true);
            //okjs插件
            WXSDKEngine.registerModule("OkJs", OkJsModule.class);
            //人脸识别插件
            WXSDKEngine.registerModule("bodyTest", BodyTestModule.class);
            //orc 插件
            WXSDKEngine.registerModule("ocr", OcrModule.class);
            //二维码扫描 插件
            WXSDKEngine.registerModule("qrcode", QrCodeModule.class);
            //选择图片插件
            WXSDKEngine.registerModule("chooseImg", ChooseImgModule.class);
            //手写签名 插件
            WXSDKEngine.registerModule("signature", SignatureModule.class);
            //获取app信息插件
            WXSDKEngine.registerModule("app", AppGloablModule.class);
            //拍摄插件
            WXSDKEngine.registerModule("camera", CameraModule.class);
            WXSDKEngine.registerModule("audio", AudioModule.class);
            WXSDKEngine.registerModule("phone", PhoneModule.class);
            WXSDKEngine.registerModule("location", LocationModule.class);
            //打开文件插件
            WXSDKEngine.registerModule("openFile", OpenFileModule.class);
            // "modal", "a", "web", "navigator" and "storage" are the same names as Weex's built-in
            // modules and components.
            WXSDKEngine.registerModule("modal", JJModalModule.class);
            WXSDKEngine.registerComponent("a", JJWXA.class);
            WXSDKEngine.registerComponent("web", JJWXWeb.class);
            // The third argument of registerComponent is Weex's appendTree flag, passed here as
            // false.
            WXSDKEngine.registerComponent("gif-image", GifImage.class,false);
            WXSDKEngine.registerModule("picker",JJWXPickersModule.class);
            WXSDKEngine.registerModule("webSocket",JJWebSocketModule.class);
            //注册打印插件
            WXSDKEngine.registerModule("dsprint",DSBlueToothModule.class);

        } catch (WXException e) {
            // A failed registration is only printed; startup goes on, and the modules registered
            // before the failure stay usable.
            e.printStackTrace();
        }
    }

    private void startService() {
        // An explicit Intent for MyService; startService returns without waiting for the service
        // to start.
        Intent i = new Intent(this, MyService.class);
        startService(i);
    }

    private void openDb() {
    }


    /**
     * Finishes every tracked activity first, then tears down the Weex instances through
     * JJWXSDKInstance.
     */
    public static void exitApp() {
        application.removeALLActivity_();
        JJWXSDKInstance.appDestroy();
    }

    public void addActivity_(Activity activity) {
        // The contains check keeps an activity from being added twice.
        if (!oList.contains(activity)) {
            oList.add(activity);
        }
    }

    public void removeActivity_(Activity activity) {
        // Only an activity that is in the list gets removed and finished; an untracked one is left
        // as it is.
        if (oList.contains(activity)) {
            oList.remove(activity);
            activity.finish();
        }
    }

    public void removeALLActivity_() {
        // Calls finish on each tracked activity; the list itself is not emptied here.
        for (Activity oActivity : oList) {
            oActivity.finish();
        }
    }

    private void initImageLoader(Context context) {
        // Thread priority is NORM_PRIORITY - 2 = 5 - 2 = 3. LIFO loads the newest request first.
        // Only one size of each image is kept in the memory cache. Debug logs are always written.
        // ImageLoader.getInstance() must be initialised like this before it is used to display
        // images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
