/*
 * Drives the app module through the page bridge against the home page and the test server. login
 * builds the options a page would send (login_code, pwd, cache), calls app.login and waits for the
 * callback's answer. The tests then check the server's session user, the TB_SYS_PARAM preferences
 * and the static Constant.isAdmin flag, which a role check started after login sets
 * asynchronously. pushDetail puts a second page on the stack, so relogin and exit can be checked
 * across two activities. Static fields such as isAdmin and HOST_URL are set inside each test that
 * depends on them.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.server;
import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.SPUtils;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.weex.WXPageQueue;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app module (login, relogin, exit, system info, back key hold, admin flag). */
@RunWith(RobolectricTestRunner.class)
public class AppModuleTest {
    private static final String HOME = "/weex/ywt/dist/home.js";
    private WxPageActivity home;

    @Before
    public void openHome() throws Exception {
        startApp();
        home = open(pageIntent(HOME)).get();
    }

    /**
     * A null argument is put as a null value, standing for a field the page left out; this drives
     * the stored-login fallback and the incomplete-input case.
     */
    private Object login(String code, String pwd, Boolean cache) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("login_code", code);
        options.put("pwd", pwd);
        options.put("cache", cache);
        Answers answers = new Answers();
        call(home, "app", "login", options, answers);
        // The answer arrives asynchronously and is returned as is: a Map for a full login, and a
        // plain false for incomplete input, as the refusal test shows.
        waitFor("the login answer", () -> answers.last() != null);
        return answers.last();
    }

    private WxPageActivity pushDetail() throws Exception {
        // inStack true makes navigator.push start a new activity; that intent is then launched and
        // the opened page returned.
        call(home, "navigator", "push", "{\"url\":\"/weex/ywt/dist/detail.js\",\"inStack\":true}", null);
        return open(shadowOf(home).getNextStartedActivity()).get();
    }

    @Test
    public void rememberedLoginIsStoredAndAsksForTheAdminFlag() throws Exception {
        // isAdmin is static and may carry over from another test, so it is reset before the role
        // check is awaited.
        Constant.isAdmin = false;
        assertEquals(true, ((Map<?, ?>) login("admin", "admin123", true)).get("success"));
        // The server is expected to tie the session key kept in Constant._skvalue to the logged-in
        // user.
        assertEquals("admin", server().getSessionUser(Constant._skvalue));
        assertEquals("admin", SPUtils.getString("TB_SYS_PARAM", "login_code"));
        // The remembered password is kept only in its UtilEncode.encrypt form.
        assertEquals(UtilEncode.encrypt("admin123"), SPUtils.getString("TB_SYS_PARAM", "pwd"));
        waitFor("the admin flag", () -> Constant.isAdmin);

        // the stored login is used when the page sends none
        assertEquals(true, ((Map<?, ?>) login(null, null, null)).get("success"));
    }

    @Test
    public void adminCheckAnsweredWithAPageThatIsNotJsonIsIgnored() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions escaping on this thread are collected rather than propagated, and the list
        // must still be empty at the end.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // it would end the app
        try {
            String host = Constant.HOST_URL;
            Constant.HOST_URL = "http://127.0.0.1:" + new URL(host).getPort(); // no app there: an HTML 404 page
            // Called directly while HOST_URL points at the non-JSON answer.
            AppGloablModule.checkUserRole();
            // Restored before the login below, so that login and the role check after it reach the
            // real server.
            Constant.HOST_URL = host;
            Constant.isAdmin = false;
            login("admin", "admin123", false);
            waitFor("the admin flag", () -> Constant.isAdmin); // asked again, after the answer above
        } finally {
            // Cleared in finally so the collecting handler never carries into later tests.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void loginNotRememberedStoresNothing() throws Exception {
        // Starts true, so the wait below shows that the role check cleared the flag for a
        // non-admin user.
        Constant.isAdmin = true;
        assertEquals(true, ((Map<?, ?>) login("zhangsan", "zs123456", false)).get("success"));
        assertEquals("zhangsan", server().getSessionUser(Constant._skvalue));
        assertNull(SPUtils.getString("TB_SYS_PARAM", "login_code"));
        waitFor("the admin flag", () -> !Constant.isAdmin);
    }

    @Test
    public void refusedOrIncompleteLoginAnswersFailure() throws Exception {
        // A wrong password is refused with success false and the server's message, and nothing is
        // stored even though cache was requested.
        Map<?, ?> refused = (Map<?, ?>) login("zhangsan", "wrong", true);
        assertEquals(false, refused.get("success"));
        assertEquals("用户名或密码错误", refused.get("msg"));
        assertNull(SPUtils.getString("TB_SYS_PARAM", "login_code"));

        // A missing password answers a bare false rather than a map.
        assertEquals(false, login("zhangsan", null, true));
    }

    @Test
    public void reloginShowsTheLoginPageAndClearsTheStoredLoginOnlyWhenAsked() throws Exception {
        // A stored login is seeded so the test can see relogin either keep it or clear it.
        SPUtils.putString("TB_SYS_PARAM", "login_code", "admin");
        SPUtils.putString("TB_SYS_PARAM", "pwd", UtilEncode.encrypt("admin123"));
        WxPageActivity detail = pushDetail();

        // relogin with type 2 and no clearing finishes the calling detail page, leaves only home
        // on the stack, and home shows the login page, whose source starts with JSON naming the
        // home URI and type "2".
        call(detail, "app", "relogin", 2, false);
        assertTrue(detail.isFinishing());
        assertEquals(1, WXPageQueue.getInstance().getStackSize());
        waitFor("the login page", () -> shown(home).contains("// login page"));
        assertTrue(shown(home).startsWith("{\"homePageURL\":\"" + Constant.ServerParam.HOME_URI.getValue() + "\",\"type\":\"2\"}"));
        assertEquals("admin", SPUtils.getString("TB_SYS_PARAM", "login_code"));

        // With clearing requested, both stored keys are removed.
        call(home, "app", "relogin", 1, true);
        assertNull(SPUtils.getString("TB_SYS_PARAM", "login_code"));
        assertNull(SPUtils.getString("TB_SYS_PARAM", "pwd"));
    }

    @Test
    public void exitEndsEveryPage() throws Exception {
        WxPageActivity detail = pushDetail();
        // Called from the detail page, yet both activities are expected to finish.
        call(detail, "app", "exit");
        assertTrue(detail.isFinishing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void getSysInfoAnswersTheAppAndDevice() {
        Answers answers = new Answers();
        call(home, "app", "getSysInfo", answers);
        Map<?, ?> info = (Map<?, ?>) answers.last();
        // versionName and versionCode are the values the test build is expected to report;
        // device_model is brand and model joined by one space.
        assertEquals("1.0.0_debug", info.get("versionName"));
        assertEquals(100, info.get("versionCode"));
        assertEquals(false, info.get("is_dev"));
        assertFalse(((String) info.get("device_key")).isEmpty());
        assertEquals(android.os.Build.BRAND + " " + android.os.Build.MODEL, info.get("device_model"));
    }
}
