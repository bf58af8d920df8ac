/*
 * Helpers that drive WxPageActivity the way the app reaches it. startApp sets the server address
 * and page paths without running the start screens. start runs EnterActivity, then
 * InitializationActivity, then the container, building each from the intent the previous one
 * started. open shows a single page directly. shown reads the text a rendered page shows, and call
 * invokes a module method through the bridge as a page script would. All of these share static
 * state in Constant and the page queue, so a test's results depend on calling startApp or start
 * first.
 */
package com.jj.weexhost.weex;

import static com.jj.weexhost.AppTestSupport.server;
import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.guide.EnterActivity;
import com.jj.weexhost.guide.InitializationActivity;
import com.jj.weexhost.tool.SPUtils;
import com.taobao.weex.bridge.WXBridgeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

/** Pages of the container opened as the app opens them, and the page's module calls. */
public final class Pages {
    private Pages() {
    }

    /** The server address and page paths as initialisation leaves them, and an empty page stack. */
    public static void startApp() throws Exception {
        server();
        URL url = new URL(BuildConfig.SERVER_URL);
        // The running mode takes host, port and path from the BuildConfig address; URL.getPort
        // gives -1 when that address has no explicit port.
        Constant.RUNNING_MODE.host = url.getHost();
        Constant.RUNNING_MODE.port = url.getPort();
        Constant.RUNNING_MODE.path = url.getPath();
        // buildURL must run before modifyValue, because each page path is stored with the HOST_URL
        // that exists at that moment.
        Constant.buildURL();
        Constant.ServerParam.LOGIN_URI.modifyValue(BuildConfig.LOGIN_JS_PATH);
        Constant.ServerParam.HOME_URI.modifyValue(BuildConfig.HOME_JS_PATH);
        // An empty session key means no login yet; clearing the page queue's private stack by
        // reflection drops pages earlier tests pushed.
        Constant._skvalue = "";
        ((Stack<?>) ReflectionHelpers.getField(WXPageQueue.getInstance(), "queue")).clear();
    }

    /** A later start of the app (permissions granted) with the launch intent, up to the container. */
    public static ActivityController<WxPageActivity> start(Intent launch) throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the manifest requests, so InitializationActivity skips
        // its request dialog.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Marking first use as done makes EnterActivity route to initialisation instead of the
        // guide.
        SPUtils.put(Constant.FIRST_USE, Constant.IS_FIRST, false);
        Robolectric.buildActivity(EnterActivity.class, launch).setup();
        // Each screen is built from the intent the previous one started; initialisation starts the
        // container only after its server call, hence the wait inside nextStarted.
        Robolectric.buildActivity(InitializationActivity.class, nextStarted(InitializationActivity.class)).setup();
        return Robolectric.buildActivity(WxPageActivity.class, nextStarted(WxPageActivity.class)).setup();
    }

    public static Intent nextStarted(Class<? extends Activity> screen) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        // The application shadow collects intents from every activity; the first non-null one is
        // kept because reading it consumes it.
        waitFor(screen.getSimpleName(), () -> started.updateAndGet(
                i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // resolveActivity asks the package manager which class handles the intent, so implicit
        // intents such as ACTION_VIEW are checked as well as explicit ones.
        assertEquals(screen.getName(), started.get().resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        return started.get();
    }

    /** The login the app remembers for its next start. */
    public static void storeLogin(String loginCode, String encryptedPwd) {
        // The remembered login lives in SharedPreferences under the TB_SYS_PARAM name, with the
        // password already encrypted by the caller.
        SPUtils.putString("TB_SYS_PARAM", "login_code", loginCode);
        SPUtils.putString("TB_SYS_PARAM", "pwd", encryptedPwd);
    }

    public static Intent pageIntent(String path) {
        // The page to show is carried as the intent's data, the server address joined with the
        // path.
        return new Intent(RuntimeEnvironment.getApplication(), WxPageActivity.class)
                .setData(Uri.parse(Constant.HOST_URL + path));
    }

    /** Starts the container with the intent and waits until its page is shown. */
    public static ActivityController<WxPageActivity> open(Intent intent) throws InterruptedException {
        ActivityController<WxPageActivity> page = Robolectric.buildActivity(WxPageActivity.class, intent).setup();
        // setup() returns before the bundle renders, so this waits for text to appear in the
        // container.
        waitFor("the page", () -> !shown(page.get()).isEmpty());
        return page;
    }

    /** The text of the page's latest view: its init data and bundle ("" before it renders). */
    public static String shown(WxPageActivity page) {
        ViewGroup container = page.findViewById(R.id.container);
        // Nothing is rendered yet, so "" is returned, which open and waitForPage treat as not
        // ready.
        if (container.getChildCount() == 0) return "";
        // The last child is taken because a re-render adds a newer root view after the older one.
        ViewGroup root = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    /** Calls the module's method as the page's script would. */
    public static Object call(WxPageActivity page, String module, String method, Object... args) {
        // The page instance's id routes the call to that page's module objects; the arguments are
        // copied into an ArrayList and passed as the JSON array the bridge expects.
        return WXBridgeManager.getInstance().callModuleMethod(page.mWXSDKInstance.getInstanceId(),
                module, method, new JSONArray(new ArrayList<>(Arrays.asList(args))));
    }
}
