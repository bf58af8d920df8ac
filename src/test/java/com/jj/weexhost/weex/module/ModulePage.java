package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.weex.WxPageActivity;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** A page the app opened; module calls made as its script makes them, and the answers it got. */
final class ModulePage implements JSCallback {
    private static String backendUrl;
    final WxPageActivity activity;
    final List<Map<String, Object>> answers = new ArrayList<>();

    private ModulePage(WxPageActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the home page from a backend stand-in of its own, on an ephemeral port: these tests
     * draw with native graphics, which Robolectric runs in a sandbox of its own, where
     * AppTestSupport's server at SERVER_URL would be started a second time.
     */
    static ModulePage open() throws Exception {
        if (backendUrl == null) {
            HttpServer server = ReflectionHelpers.getField(BackendServer.start("http://127.0.0.1:0/ywt"), "server");
            backendUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ywt";
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WxPageActivity.class)
                .setData(Uri.parse(backendUrl + BuildConfig.HOME_JS_PATH));
        WxPageActivity page = Robolectric.buildActivity(WxPageActivity.class, intent).setup().get();
        waitFor("the page", () -> ((ViewGroup) page.findViewById(R.id.container)).getChildCount() > 0);
        return new ModulePage(page);
    }

    /** Calls module.method with the arguments; this page stands for each callback. */
    void call(String module, String method, Object... args) {
        WXBridgeManager.getInstance().callModuleMethod(activity.mWXSDKInstance.getInstanceId(),
                module, method, new JSONArray(Arrays.asList(args)));
    }

    /** The screen the call started for a result, built from its intent and set up. */
    <T extends Activity> T startedScreen(Class<T> type) {
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the page, as the system does. */
    Map<String, Object> answerFrom(Activity screen) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** The picture file at path (read from a stream: decodeFile's close needs java.io opened on JDK 17). */
    static Bitmap picture(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Override
    public void invoke(Object data) {
        answers.add((Map<String, Object>) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
