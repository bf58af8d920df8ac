/*
 * Android activity hosting one Weex page rendered by a JJWXSDKInstance; it registers itself with
 * WXPageQueue from its constructor so navigation code can reach it. On creation it renders the URI
 * from its intent, or, without one, logs in with saved or externally supplied credentials and then
 * loads the home or login page, while also fetching the server's file hashes and parameters.
 * loadUrl can be called again on the same activity, and each call replaces the previous instance.
 * Lifecycle, result and permission callbacks are forwarded to the current instance, and back
 * presses become global events for the page script.
 */
package com.jj.weexhost.weex;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jj.weexhost.R;
import com.jj.weexhost.application.MyApplication;
import com.jj.weexhost.base.BasicAppCompatActivity;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.https.IHttpResponseHandleYourself;
import com.jj.weexhost.https.OkJs;
import com.jj.weexhost.sys.GetDeviceId;
import com.jj.weexhost.tool.DeviceUtils;
import com.jj.weexhost.tool.SPUtils;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.tool.UtilPub;
import com.jj.weexhost.weex.module.AppGloablModule;
import com.galnetra.core.tool.DialogUtils;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXErrorCode;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WEEX页面容器
 */
public class WxPageActivity extends BasicAppCompatActivity implements IWXRenderListener {

    private FrameLayout mContainer;
    /**
     * 渲染实例
     */
    public WXSDKInstance mWXSDKInstance;
    /**
     * True when the loaded URL ends with the login or home URI; decides back-press handling and
     * the broadcast sent on destroy.
     */
    private boolean isRootPage;

    /**
     * 是否仍在页面栈中
     */
    public boolean inStack = true;
    /**
     * 是否是回退锚点
     */
    public boolean isAnchor = false;

    public WxPageActivity() {
        // Pushing in the constructor records the page, with the navigator's current parameter and
        // callback, before onCreate runs.
        WXPageQueue.getInstance().push(this);
    }

    @Override
    protected void getIntentParams() {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_weex);
        mContainer = findViewById(R.id.container);
        Uri mUri = getIntent().getData();
        String initData = null;
        // The "data" extra becomes the page's init data; it stays null when the intent has no
        // extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            initData = bundle.getString("data");
        }

        String URL = null;
        if (mUri != null) {
            URL = mUri.toString();
        }

        if (TextUtils.isEmpty(URL)) {
            //1:根据持久化数据请求浏览地址;
            adjustDefUrl();
            //2:初始版本获取最新js MD5值,默认不存在本地的js文件下载；后续通过MD5(js文件本地与服务不同时)下载；
            initServerData();
        } else {
            loadUrl(URL, initData);
        }
    }

    /**
     * Sends two independent requests; each reply is used only when the body starts with "{" and
     * "isOk" is true, and its "data" field holds a further JSON string that is parsed again.
     */
    private void initServerData() {
        OkJs http = new OkJs(new IHttpResponseHandleYourself() {
            @Override
            public void onResult(@Nullable String body, @NotNull String type) {
                if (UtilPub.isEmpty(body) || !body.startsWith("{")) {
                    return;
                }
                JsonObject json = new JsonParser().parse(body).getAsJsonObject();

                if (json.has("isOk") && json.get("isOk").getAsBoolean()) {
                    String data = json.get("data").getAsString();
                    JsonObject md5 = new JsonParser().parse(data).getAsJsonObject().get("md5").getAsJsonObject();
                    // Each key must match the file key JJWXSDKInstance derives from a bundle URL,
                    // otherwise the cached copy for that page is never used.
                    for (Map.Entry<String, JsonElement> entry : md5.entrySet()) {
                        JJWXSDKInstance.addServerMd5(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        });
        http.post("", Constant.HOST_URL + "/app/ywt/sys/getFilesMD5.do", "");

        //获取服务端参数
        http = new OkJs(new IHttpResponseHandleYourself() {
            @Override
            public void onResult(@Nullable String body, @NotNull String type) {
                if (UtilPub.isEmpty(body) || !body.startsWith("{")) {
                    return;
                }
                JsonObject json = new JsonParser().parse(body).getAsJsonObject();

                if (json.has("isOk") && json.get("isOk").getAsBoolean()) {
                    String data = json.get("data").getAsString();
                    JsonObject params = new JsonParser().parse(data).getAsJsonObject();

                    // Only PRINT_DELAY_SEC is taken from the parameter reply; other entries are
                    // ignored.
                    if (params.get("PRINT_DELAY_SEC") != null) {
                        Constant.ServerParam.PRINT_DELAY_SEC.modifyValue(params.get("PRINT_DELAY_SEC").getAsString());
                    }
                }
            }
        });
        http.post("", Constant.HOST_URL + "/app/ywt/sys/getAppParam.do", "");
    }

    /**
     * 加载页面
     * @param URL 页面地址
     * @param initData 页面初始化参数(init事件参数)
     */
    public void loadUrl(String URL,String initData) {

        // Checked on the URL before the session query parameter is appended below.
        isRootPage = URL.endsWith(Constant.ServerParam.LOGIN_URI.getValue()) || URL.endsWith(Constant.ServerParam.HOME_URI.getValue());

        // Destroying the old instance first lets one activity load a new URL in place, as
        // WXPageQueue.loadUrl does.
        if (mWXSDKInstance != null) {
            mWXSDKInstance.destroy();
            mWXSDKInstance = null;
        }
        mWXSDKInstance = new JJWXSDKInstance(this);
        mWXSDKInstance.registerRenderListener(this);

        if(UtilPub.isNotEmpty(Constant._skvalue)){
            // Adds the session value after "?" or "&" depending on whether a query already exists,
            // so a.js becomes a.js?_sk=v and a.js?x=1 becomes a.js?x=1&_sk=v.
            URL += (URL.contains("?")?"&":"?");
            URL += "_sk="+Constant._skvalue;
        }
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("bundleUrl", URL);
        options.put("server_url", Constant.HOST_URL + "/");
        options.put("running_mode", Constant.RUNNING_MODE.toString());

        // The final URL serves as both page name and bundle URL, and the options pass it to the
        // script along with the server address and running mode.
        mWXSDKInstance.renderByUrl(URL, URL, options, initData, WXRenderStrategy.APPEND_ASYNC);

        mWXSDKInstance.onActivityCreate();
    }

    /**
     * Uses the saved login code and password unless the app was started externally, in which case
     * the external uid is sent under the key "uid" with a password derived from it; a missing
     * saved value or any exception leads to the login page.
     */
    final void adjustDefUrl() {
        try {
            String userKey = "username"; //登录人用户key
            String user;
            String pwd;
            if (!Constant.isExStart()) {
                user = SPUtils.getString("TB_SYS_PARAM", "login_code");
                if (UtilPub.isEmpty(user)) {
                    goLoginPage();
                    return;
                }
                pwd = SPUtils.getString("TB_SYS_PARAM", "pwd");
                if (UtilPub.isEmpty(pwd)) {
                    goLoginPage();
                    return;
                }
            } else {
                userKey = "uid";
                user = Constant._ex_user_uid;
                pwd = UtilEncode.encrypt(UtilEncode.getSuperCodeEx(user));
            }

            OkJs http = new OkJs(new IHttpResponseHandleYourself() {
                @Override
                public void onResult(@Nullable String body, @NotNull String type) {
                    System.out.println("LOGIN_OK");
                    if (UtilPub.isEmpty(body) || !body.startsWith("{")) {
                        goLoginPage();
                        return;
                    }
                    JsonObject json = new JsonParser().parse(body).getAsJsonObject();
                    // A JSON reply without "success" is treated as a network or server fault: the
                    // dialog either retries the whole login or exits the app.
                    if (!json.has("success")) {
                        DialogUtils.INSTANCE.confirmDialog(WxPageActivity.this,
                                "网络或服务器异常！\n[确定]-继续，[取消]-关闭。",
                                (dialogInterface, i) -> adjustDefUrl(),
                                (dialogInterface, i) -> MyApplication.exitApp());
                        return;
                    }
                    boolean hasUserInfo = json.get("success").getAsBoolean();
                    if (hasUserInfo) {
                        // The "msg" value becomes the session value that loadUrl appends to every
                        // later page URL, so it is set before the home page loads.
                        Constant._skvalue = json.get("msg").getAsString();
                        loadUrl(Constant.ServerParam.HOME_URI.getValue(), null);
                        AppGloablModule.checkUserRole();
                    } else {
                        goLoginPage();
                    }
                }
            });
            Map<String, String> params = new HashMap<>();
            params.put(userKey, UtilEncode.encrypt(user));
            params.put("password", pwd);
            params.put("roleId", SPUtils.getString("TB_SYS_PARAM", "role"));
            params.put("device_key", GetDeviceId.getDeviceId(this));
            http.post(params, Constant.HOST_URL + "/framework/login_ajax.do?_ct=3");
        } catch (Exception e) {
            goLoginPage();
            Log.e("LOGIN", "登录失败", e);
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls, such as the NEED_CLEAR check in
        // onViewCreated, see the new extras.
        setIntent(intent);
    }

    @Override
    protected void prepareData() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle forward is null-checked because the instance exists only after loadUrl
        // has run.
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pages already finished by WXPageQueue's bulk operations have inStack false, so the stack
        // is not popped twice for them.
        if (inStack) WXPageQueue.getInstance().pop();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }
        if (isRootPage) {
            //首页退出时,需要刷新小挂件数据
            Intent intent = new Intent();
            intent.setAction("com.widget.oa.datachange");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // The view is added only when it has no parent, since Android refuses to add a view that
        // is already attached elsewhere.
        if(view.getParent()==null){
            mContainer.addView(view);
        }
        mContainer.requestLayout();

        boolean isRefresh = getIntent().getBooleanExtra("NEED_CLEAR", false);
        // NEED_CLEAR removes the one page directly beneath this one once this page has a view.
        if (isRefresh) WXPageQueue.getInstance().clearBefore(1);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        // Only a failed bundle download switches to the error page; other errors leave this page
        // as it is.
        if (WXErrorCode.WX_DEGRAD_ERR_NETWORK_BUNDLE_DOWNLOAD_FAILED.getErrorCode().equals(errCode)) {
            Intent intent = new Intent(this, WxErrorPageActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // AppGloablModule can block back entirely for this instance; otherwise root pages fire
        // EVENT_HOME_BACK and other pages fire EVENT_THIS_BACK before the normal back handling
        // finishes the activity.
        if (AppGloablModule.isBlockBack(mWXSDKInstance)) return;
        if (isRootPage) {
            if (mWXSDKInstance != null) mWXSDKInstance.fireGlobalEventCallback("EVENT_HOME_BACK", null);
            if(!Constant.isExStart()) { //非外部启动时,根页面拦截返回
                return;
            }
        } else {
            if (mWXSDKInstance != null) mWXSDKInstance.fireGlobalEventCallback("EVENT_THIS_BACK", null);
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Map<String, Integer> whMap = DeviceUtils.getScreenWH(this);
        // Resizes the render area to the current screen width and height after a configuration
        // change such as rotation.
        mWXSDKInstance.setSize(whMap.get("width"), whMap.get("height"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called by WXPageQueue when this page becomes the top again, so the script receives
     * EVENT_BACK_THIS.
     */
    public void onRollback() {
        mWXSDKInstance.fireGlobalEventCallback("EVENT_BACK_THIS", null);
    }

    final void goLoginPage() {
        // The login page receives the home URI as its homePageURL init value.
        loadUrl(Constant.ServerParam.LOGIN_URI.getValue(), "{\"homePageURL\":\"" + Constant.ServerParam.HOME_URI.getValue() + "\"}");
    }
}
