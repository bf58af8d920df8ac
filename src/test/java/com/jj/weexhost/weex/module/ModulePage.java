package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.server;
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
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A page the app's container shows for a test, whose script calls modules through the bridge. */
final class ModulePage extends ExternalResource {
    private ActivityController<WxPageActivity> controller;
    WxPageActivity activity;

    @Override
    protected void before() throws Throwable {
        server();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WxPageActivity.class)
                .setData(Uri.parse(BuildConfig.SERVER_URL + BuildConfig.HOME_JS_PATH));
        controller = Robolectric.buildActivity(WxPageActivity.class, open).setup();
        activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.container);
        waitFor("the page", () -> container.getChildCount() > 0);
    }

    /** Closes the page, which leaves the container's page stack. */
    @Override
    protected void after() {
        controller.pause().stop().destroy();
    }

    Object call(String module, String method, Object... args) {
        return WXBridgeManager.getInstance().callModuleMethod(activity.mWXSDKInstance.getInstanceId(),
                module, method, new JSONArray(Arrays.asList(args)));
    }

    /** The screen the last call started for a result, built from its intent and set up. */
    <T extends Activity> T startedScreen(Class<T> type) {
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the page, as the system does; the one answer it gave. */
    @SuppressWarnings("unchecked")
    Map<String, Object> answerFrom(Activity screen, Answers answers) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, answers.got.size());
        return (Map<String, Object>) answers.got.get(0);
    }

    /** The picture file at path (read from a stream: decodeFile's close needs java.io opened on JDK 17). */
    static Bitmap picture(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** A page callback that keeps every answer it gets, from any thread. */
    static final class Answers implements JSCallback {
        final List<Object> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        Object await(int count) throws InterruptedException {
            waitFor(count + " answers", () -> got.size() >= count);
            return got.get(count - 1);
        }
    }
}
