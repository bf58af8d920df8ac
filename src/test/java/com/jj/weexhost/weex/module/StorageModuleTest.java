package com.jj.weexhost.weex.module;

import static com.jj.weexhost.weex.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.weex.WeexUtils;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The storage module's system and user items. */
@RunWith(RobolectricTestRunner.class)
public class StorageModuleTest {
    private WxPageActivity page;

    @Before
    public void openPage() throws Exception {
        startApp();
        page = open(pageIntent("/weex/ywt/dist/home.js")).get();
    }

    private Map<?, ?> answer(String method, Object... args) {
        Answers answers = new Answers();
        Object[] withCallback = java.util.Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = answers;
        call(page, "storage", method, withCallback);
        return (Map<?, ?>) answers.last();
    }

    /** What a new process reads: the stored files, not the preferences held in memory. */
    private static void restartApp() throws Exception {
        Class<?> contextImpl = Class.forName("android.app.ContextImpl");
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        ReflectionHelpers.setStaticField(contextImpl, "sSharedPrefsCache", null);
    }

    @Test
    public void itemsAreKeptAndReadBackAfterTheAppStartsAgain() throws Exception {
        assertEquals("success", answer("setSysItem", "server", "10.0.0.9").get("result"));
        assertNull(WeexUtils.getStorageItem("server")); // the engine's own storage: the app gives it no adapter
        restartApp();
        assertEquals("10.0.0.9", answer("getSysItem", "server").get("data"));

        assertEquals("success", answer("removeSysItem", "server").get("result"));
        restartApp();
        Map<?, ?> missing = answer("getSysItem", "server");
        assertEquals("failed", missing.get("result"));
        assertEquals("undefined", missing.get("data"));
    }

    @Test
    public void userAndSystemItemsAreKeptApart() {
        answer("setSysItem", "theme", "blue");
        answer("setUserItem", "theme", "green");
        assertEquals("blue", answer("getSysItem", "theme").get("data"));
        assertEquals("green", answer("getUserItem", "theme").get("data"));

        answer("removeUserItem", "theme");
        assertEquals("failed", answer("getUserItem", "theme").get("result"));
        assertEquals("blue", answer("getSysItem", "theme").get("data"));

        Map<?, ?> invalid = answer("setUserItem", "theme", null);
        assertEquals("invalid_param", invalid.get("data"));
        assertEquals("failed", answer("getUserItem", "theme").get("result"));
    }

    @Test
    public void setSkKeepsTheSessionKey() throws Exception {
        call(page, "storage", "setSk", "_sk", "5e55", null);
        assertEquals("5e55", Constant._skvalue);
        // later pages carry it
        WxPageActivity next = open(pageIntent("/weex/ywt/dist/detail.js")).get();
        assertEquals(Constant.HOST_URL + "/weex/ywt/dist/detail.js?_sk=5e55", next.mWXSDKInstance.getBundleUrl());
    }
}
