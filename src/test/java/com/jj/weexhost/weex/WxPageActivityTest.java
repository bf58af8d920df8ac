/*
 * Drives WxPageActivity through whole app starts against the shared test backend. It covers login
 * from a stored password or from another app's start, and the MD5-checked bundle cache under
 * jsFiles. It also covers the error page and its refresh, and the back-key events delivered to
 * page scripts. reset closes pages left in WXPageQueue and clears the static session state before
 * each test, and server settings changed by a test are restored in finally. listen and call from
 * Pages reach the page's modules through the bridge, and Answers collect what the script side
 * would receive.
 */
package com.jj.weexhost.weex;

import static com.jj.weexhost.AppTestSupport.server;
import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.AppTestSupport.Once;
import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.weex.module.AppGloablModule;
import com.taobao.weex.utils.WXFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

/** The page container's login, bundle cache, error page and back key. */
@RunWith(RobolectricTestRunner.class)
public class WxPageActivityTest {
    /**
     * A bundle the tests open directly; reset puts its content back each time because the cache
     * test replaces it.
     */
    static final String DETAIL = "/weex/ywt/dist/detail.js";
    /**
     * An identity card number the backend links to a user, used for a start from another app.
     */
    static final String ID_CARD = "110101199003074514";

    @Before
    public void reset() throws Exception {
        // WXPageQueue is a process-wide singleton, so pages opened by earlier tests are still on
        // its stack; they are refreshed and popped first.
        WXPageQueue queue = WXPageQueue.getInstance(); // pages other tests left open
        if (queue.getStackSize() > 0) {
            queue.refresh();
            queue.pop();
        }
        Constant._skvalue = "";
        Constant.isAdmin = false;
        // PRINT_DELAY_SEC is set to 0 so that reading the server's 7 after login is a visible
        // change.
        Constant.ServerParam.PRINT_DELAY_SEC.modifyValue("0");
        server().setBundle(DETAIL, "// detail page");
    }

    @After
    public void clearExternalStart() {
        Constant._ex_user_caid = "";
        Constant._ex_user_uid = "";
    }

    static void waitForPage(WxPageActivity page, String text) throws InterruptedException {
        waitFor("the page showing " + text, () -> shown(page).contains(text));
    }

    /**
     * The Answers object is passed as the callback argument, so each event the page raises is
     * appended to its got list.
     */
    static Answers listen(WxPageActivity page, String event) {
        Answers calls = new Answers();
        call(page, "globalEvent", "addEventListener", event, calls);
        return calls;
    }

    // ---- login at the start ----

    @Test
    public void storedLoginShowsTheHomePageAndReadsServerData() throws Exception {
        storeLogin("admin", UtilEncode.encrypt("admin123"));
        // The server's value for this parameter is changed to 7 so the app's refresh of it after
        // login can be told apart; finally puts back the server's 5.
        server().setParam("PRINT_DELAY_SEC", "7");
        try {
            WxPageActivity page = start(new Intent()).get();
            waitForPage(page, "page: 'home'");
            assertEquals("admin", server().getSessionUser(Constant._skvalue));
            // The home bundle URL carries the session key as its _sk query parameter.
            assertTrue(page.mWXSDKInstance.getBundleUrl().endsWith(BuildConfig.HOME_JS_PATH + "?_sk=" + Constant._skvalue));
            waitFor("the admin flag", () -> Constant.isAdmin);
            waitFor("PRINT_DELAY_SEC", () -> "7".equals(Constant.ServerParam.PRINT_DELAY_SEC.getValue()));
        } finally {
            server().setParam("PRINT_DELAY_SEC", "5");
        }
    }

    @Test
    public void refusedLoginShowsTheLoginPage() throws Exception {
        storeLogin("admin", UtilEncode.encrypt("wrong"));
        try (ServerSocket silent = new ServerSocket(0)) { // back before the login reply: no page to answer yet
            // HOST_URL points at a port that accepts connections but never answers, so this page's
            // login request stays pending when back is pressed; start below rebuilds the real
            // address.
            Constant.HOST_URL = "http://127.0.0.1:" + silent.getLocalPort();
            Robolectric.buildActivity(WxPageActivity.class).setup().get().onBackPressed();
        }
        WxPageActivity page = start(new Intent()).get();
        waitForPage(page, "page: 'login'");
        // The login page receives the home page's full URL as its init data.
        assertTrue(shown(page).startsWith("{\"homePageURL\":\"" + BuildConfig.SERVER_URL + BuildConfig.HOME_JS_PATH + "\"}"));
        assertEquals("", Constant._skvalue);
    }

    @Test
    public void replyWithoutSuccessAsksToRetryOrExit() throws Exception {
        // A password that is not Base64 makes the server answer with an error instead of a login
        // result, which the container treats as neither success nor refusal.
        storeLogin("admin", "not Base64!"); // the server answers with an error, not a login result
        WxPageActivity page = start(new Intent()).get();
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stored login is corrected before the retry, so the second attempt succeeds and shows
        // home.
        storeLogin("admin", UtilEncode.encrypt("admin123"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // retry
        waitForPage(page, "page: 'home'");

        storeLogin("admin", "not Base64!");
        // adjustDefUrl runs the stored login again; with the bad password restored, a new dialog
        // appears, recognised by being a different object from the first.
        page.adjustDefUrl();
        waitFor("the second dialog", () -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // exit
        waitFor("the app to exit", page::isFinishing);
    }

    /** Also the back key's rule for a start from another app: the root page leaves. */
    @Test
    public void startFromAnotherAppLogsInByUidAndBackLeaves() throws Exception {
        // The user is added with the card number, so a start carrying that number logs in as that
        // user without a stored password.
        server().addUser("lisi", "ls123456", ID_CARD, false);
        WxPageActivity page = start(new Intent().putExtra("uid", "U9").putExtra("UserIdCardNum", ID_CARD)).get();
        waitForPage(page, "page: 'home'");
        assertEquals("lisi", server().getSessionUser(Constant._skvalue));

        Answers homeBack = listen(page, Constant.EVENT_HOME_BACK);
        // A page started from another app is a root that leaves: back still raises the home-back
        // event but also finishes the container.
        page.onBackPressed();
        assertEquals(1, homeBack.got.size());
        assertTrue(page.isFinishing());
    }

    // ---- bundle cache ----

    @SuppressWarnings("unchecked")
    private static String serverMd5(String key) {
        try {
            // MD5_SERVER_MAP is private and static on JJWXSDKInstance; it is keyed by the bundle
            // path with its leading slash dropped and the other slashes turned into underscores,
            // so /weex/ywt/dist/detail.js becomes weex_ywt_dist_detail.js.
            Field map = JJWXSDKInstance.class.getDeclaredField("MD5_SERVER_MAP");
            map.setAccessible(true);
            return ((Map<String, String>) map.get(null)).get(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bundleIsRenderedFromItsFileWhileItsMd5MatchesTheServers() throws Exception {
        // appDestroy empties the MD5 list, so the first start must fetch it from the server before
        // any bundle is compared.
        JJWXSDKInstance.appDestroy(); // a new process knows no MD5 yet
        String url = BuildConfig.SERVER_URL + DETAIL;
        String key = "weex_ywt_dist_detail.js";
        WxPageActivity page = start(new Intent()).get();
        waitFor("the server's MD5 list", () -> serverMd5(key) != null);
        page.loadUrl(url, null);
        waitForPage(page, "// detail page");
        // Downloaded bundles are saved under jsFiles in the app's files directory, named by their
        // map key.
        File saved = new File(page.getFilesDir(), "jsFiles/" + key);
        waitFor("the saved bundle", () -> "// detail page".equals(WXFileUtils.loadFileOrAsset(saved.getPath(), page)));

        server().setBundle(DETAIL, "// detail page, new");
        page.loadUrl(url, null); // the app's MD5 list still matches the file: no download
        assertEquals("// detail page", shown(page));

        // A new start fetches the MD5 list again; once the entry equals the MD5 of the new
        // content, the saved file no longer matches and the bundle is downloaded and overwritten.
        WxPageActivity next = start(new Intent()).get(); // reads the server's new MD5 list
        waitFor("the new MD5", () -> WXFileUtils.md5("// detail page, new".getBytes()).equals(serverMd5(key)));
        next.loadUrl(url, null);
        waitForPage(next, "// detail page, new");
        waitFor("the saved new bundle", () -> "// detail page, new".equals(WXFileUtils.loadFileOrAsset(saved.getPath(), page)));
    }

    // ---- error page ----

    @Test
    public void missingBundleOpensTheErrorPageWhoseRefreshRestartsTheContainer() throws Exception {
        // The login page path points at a bundle the server does not have, so the container opens
        // the error page and finishes; finally puts back the real path.
        server().setParam("LOGIN_URI", "/weex/ywt/dist/missing.js");
        ActivityController<WxPageActivity> container;
        try {
            container = start(new Intent());
        } finally {
            server().setParam("LOGIN_URI", BuildConfig.LOGIN_JS_PATH);
        }
        Intent error = nextStarted(WxErrorPageActivity.class);
        assertTrue(container.get().isFinishing());
        // The failed container is destroyed before the error page is used, as the app would leave
        // it.
        container.pause().stop().destroy();

        WxErrorPageActivity page = Robolectric.buildActivity(WxErrorPageActivity.class, error).setup().get();
        // Refresh on the error page starts a new container and closes the error page.
        page.findViewById(R.id.refresh).performClick();
        nextStarted(WxPageActivity.class);
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorPageRefreshRepeatsTheLastPush() throws Exception {
        WxPageActivity root = start(new Intent()).get();
        waitForPage(root, "page: 'login'");
        // A push with a bare file name resolves into the dist directory of the server, as the data
        // checked below shows.
        call(root, "navigator", "push", "{\"url\":\"missing.js\",\"inStack\":true}", new Answers());
        Intent push = nextStarted(WxPageActivity.class);
        assertEquals(BuildConfig.SERVER_URL + "/weex/ywt/dist/missing.js", push.getDataString());
        ActivityController<WxPageActivity> pushed = Robolectric.buildActivity(WxPageActivity.class, push).setup();
        Intent error = nextStarted(WxErrorPageActivity.class);
        pushed.pause().stop().destroy();

        // Refresh must repeat the last pushed page, with the same data URI as the push, not start
        // the root page.
        Robolectric.buildActivity(WxErrorPageActivity.class, error).setup().get().findViewById(R.id.refresh).performClick();
        assertEquals(push.getData(), nextStarted(WxPageActivity.class).getData());
    }

    // ---- back key ----

    @Test
    public void backKeyOnTheRootPageAndOnAPushedPage() throws Exception {
        WxPageActivity root = start(new Intent()).get();
        waitForPage(root, "page: 'login'");
        Answers homeBack = listen(root, Constant.EVENT_HOME_BACK);
        Answers backThis = listen(root, Constant.EVENT_BACK_THIS);
        // On a root page opened by the app itself, back only raises the home-back event, and the
        // page stays open.
        root.onBackPressed();
        assertEquals(1, homeBack.got.size());
        assertFalse(root.isFinishing());

        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.SERVER_URL + DETAIL));
        ActivityController<WxPageActivity> pushed = Robolectric.buildActivity(WxPageActivity.class, push).setup();
        waitForPage(pushed.get(), "// detail page");
        Answers thisBack = listen(pushed.get(), Constant.EVENT_THIS_BACK);
        // On a pushed page, back raises the this-back event to that page and finishes it.
        pushed.get().onBackPressed();
        assertEquals(1, thisBack.got.size());
        assertTrue(pushed.get().isFinishing());
        pushed.pause().stop().destroy();
        // By the time the pushed page is destroyed, the root has received the back-this event once
        // and no further home-back.
        assertEquals(1, backThis.got.size());
        assertEquals(1, homeBack.got.size());
    }

    @Test
    public void blockBackCallbacksAnswerFirstNewestFirst() throws Exception {
        ActivityController<WxPageActivity> page = start(new Intent());
        WxPageActivity root = page.get();
        waitForPage(root, "page: 'login'");
        Answers homeBack = listen(root, Constant.EVENT_HOME_BACK);
        Once first = new Once();
        Once second = new Once();
        // blockBack callbacks stack up: while any is held, back calls only the newest one and
        // raises no home-back.
        call(root, "app", "blockBack", first);
        call(root, "app", "blockBack", second);
        root.onBackPressed();
        root.onBackPressed();
        // Two presses both reached the second callback, so a blocking callback answers every
        // press, not just one.
        assertEquals(Arrays.asList(0, 2, 0), Arrays.asList(first.got.size(), second.got.size(), homeBack.got.size()));
        // releaseBack drops the newest callback, so the next press goes to the first one.
        call(root, "app", "releaseBack");
        root.onBackPressed();
        assertEquals(Arrays.asList(1, 2, 0), Arrays.asList(first.got.size(), second.got.size(), homeBack.got.size()));
        // With the last callback released, back falls through to the home-back event again.
        call(root, "app", "releaseBack");
        root.onBackPressed();
        assertEquals(1, homeBack.got.size());

        call(root, "app", "blockBack", first); // the page closes holding the key: nothing is kept
        page.pause().stop().destroy();
        // The static map of held back callbacks is keyed by page instance, and destroying the page
        // must remove its entry.
        assertFalse(((Map<?, ?>) ReflectionHelpers.getStaticField(AppGloablModule.class, "backHoldCallMap")).containsKey(root.mWXSDKInstance));
    }
}
