/*
 * Exercises the navigator module against the app's page stack, WXPageQueue. Each test opens a home
 * container and then drives navigator methods through Pages.call. It checks the intents they
 * start, which pages are finishing, and the stack's size and top. Robolectric does not open
 * started activities by itself, so the test takes each started intent from the shadow and opens it
 * with Pages.open. That step is what adds the new page to the stack. Back events are checked by
 * listening for EVENT_BACK_THIS through the globalEvent module on the page that should come back
 * on top.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.weex.WXPageQueue;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The navigator module on the page stack. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorModuleTest {
    /**
     * Paths the module appends to Constant.HOST_URL for intent data and bundle URLs.
     */
    private static final String HOME = "/weex/ywt/dist/home.js";
    private static final String DETAIL = "/weex/ywt/dist/detail.js";

    @Before
    public void start() throws Exception {
        // Each test starts from the same app state before opening its home page.
        startApp();
    }

    /** Pushes a new page from the top page and opens it as the system would. */
    private static ActivityController<WxPageActivity> pushNewPage(WxPageActivity from, String data) throws Exception {
        Answers answers = new Answers();
        // The data value goes in raw, so callers pass a JSON string literal; "\"{}\"" sends the
        // string {}.
        call(from, "navigator", "push", "{\"url\":\"" + DETAIL + "\",\"inStack\":true,\"data\":" + data + "}", answers);
        assertEquals("WX_SUCCESS", answers.last());
        // getNextStartedActivity removes the intent the push started, and opening it puts the new
        // page on top of the stack.
        return open(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void pushOpensANewPageWithItsDataAndPopGoesBack() throws Exception {
        WxPageActivity home = open(pageIntent(HOME)).get();
        Answers backThis = new Answers();
        // Home listens for the back event so the test can check that the pop notifies the page
        // below.
        call(home, "globalEvent", "addEventListener", Constant.EVENT_BACK_THIS, backThis);

        Answers answers = new Answers();
        // Here data is a string holding {"id":7}; the Java escapes produce the JSON text
        // "{\"id\":7}".
        call(home, "navigator", "push", "{\"url\":\"" + DETAIL + "\",\"inStack\":true,\"data\":\"{\\\"id\\\":7}\"}", answers);
        assertEquals("WX_SUCCESS", answers.last());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.jj.app.ywt.intent.action.WEEX", intent.getAction());
        assertTrue(intent.hasCategory(JJWXNavigtorModule.WEEX_CATEGORY));
        assertEquals(Constant.HOST_URL + DETAIL, intent.getDataString());
        // Defaulting to true makes a missing NEED_CLEAR extra fail the check, so push must send
        // false explicitly.
        assertFalse(intent.getBooleanExtra(JJWXNavigtorModule.NEED_CLEAR, true));

        ActivityController<WxPageActivity> detail = open(intent);
        // The shown text must begin with the passed data, a blank line, then the detail script.
        assertTrue(shown(detail.get()), shown(detail.get()).startsWith("{\"id\":7}\n\n// detail page"));
        assertEquals(2, WXPageQueue.getInstance().getStackSize());

        call(detail.get(), "navigator", "pop", null, answers);
        assertEquals("WX_SUCCESS", answers.last());
        assertTrue(detail.get().isFinishing());
        // The stack only drops back to 1 once the finishing page is destroyed.
        detail.pause().stop().destroy();
        assertEquals(1, WXPageQueue.getInstance().getStackSize());
        assertEquals(1, backThis.got.size());
    }

    @Test
    public void pushOutsideTheStackOpenAndCloseActOnThisPage() throws Exception {
        WxPageActivity home = open(pageIntent(HOME)).get();
        Answers answers = new Answers();
        // Without inStack, no activity starts: "detail.js" resolves against home's folder, so the
        // same container loads HOST_URL plus /weex/ywt/dist/detail.js.
        call(home, "navigator", "push", "{\"url\":\"detail.js\",\"data\":\"{}\"}", answers);
        assertEquals("WX_SUCCESS", answers.last());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Loading is asynchronous, hence the wait for the new script's text.
        waitFor("the detail page", () -> shown(home).startsWith("{}\n\n// detail page"));
        assertEquals(Constant.HOST_URL + DETAIL, home.mWXSDKInstance.getBundleUrl());

        com.alibaba.fastjson.JSONObject options = new com.alibaba.fastjson.JSONObject();
        options.put("url", Constant.HOST_URL + HOME);
        // open with an absolute URL reloads home in this same activity, so the stack stays at one
        // page.
        call(home, "navigator", "open", options, answers, null);
        waitFor("the home page", () -> shown(home).startsWith("// home page"));
        assertEquals(1, WXPageQueue.getInstance().getStackSize());

        call(home, "navigator", "push", "", answers);
        // An empty options string is answered with WX_FAILED.
        assertEquals("WX_FAILED", answers.last());

        call(home, "navigator", "close", null, answers, null);
        // close finishes the calling page itself.
        assertTrue(home.isFinishing());
    }

    @Test
    public void refreshReopensTheTopPageAndClosesTheOldOne() throws Exception {
        WxPageActivity home = open(pageIntent(HOME)).get();
        WxPageActivity detail = pushNewPage(home, "\"{}\"").get();

        // refresh starts a new intent for the same URL with NEED_CLEAR true; opening it finishes
        // the old detail but leaves home, so the stack stays at 2 with the fresh page on top.
        call(detail, "navigator", "refresh");
        Intent again = shadowOf(detail).getNextStartedActivity();
        assertEquals(Constant.HOST_URL + DETAIL, again.getDataString());
        assertTrue(again.getBooleanExtra(JJWXNavigtorModule.NEED_CLEAR, false));
        WxPageActivity fresh = open(again).get();
        assertTrue(detail.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals(2, WXPageQueue.getInstance().getStackSize());
        assertEquals(fresh, WXPageQueue.getInstance().peek());
    }

    @Test
    public void clearBeforeClosesThatManyPagesBelowTheTop() throws Exception {
        WxPageActivity home = open(pageIntent(HOME)).get();
        WxPageActivity second = pushNewPage(home, "\"{}\"").get();
        WxPageActivity third = pushNewPage(second, "\"{}\"").get();
        WxPageActivity top = pushNewPage(third, "\"{}\"").get();

        // The count arrives as a string; with only three pages below the top, asking for 4 closes
        // none.
        call(top, "navigator", "clearBefore", "4");
        assertEquals(4, WXPageQueue.getInstance().getStackSize()); // not that many pages below

        // "2" closes the two pages directly below the top, third and second, leaving home: 4 pages
        // become 2.
        call(top, "navigator", "clearBefore", "2");
        assertTrue(third.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals(2, WXPageQueue.getInstance().getStackSize());
        assertEquals(top, WXPageQueue.getInstance().peek());
    }

    @Test
    public void anchorsBoundClearToAnchorAndScrollBack() throws Exception {
        WxPageActivity home = open(pageIntent(HOME)).get();
        WxPageActivity anchor = pushNewPage(home, "\"{}\"").get();
        // Marks this page as the anchor that clearToAnchor and scrollBack stop at.
        call(anchor, "navigator", "fixAnchor");
        WxPageActivity middle = pushNewPage(anchor, "\"{}\"").get();
        WxPageActivity top = pushNewPage(middle, "\"{}\"").get();
        Answers backThis = new Answers();
        call(anchor, "globalEvent", "addEventListener", Constant.EVENT_BACK_THIS, backThis);

        // Only pages strictly between the top and the anchor close: middle goes, and 4 pages
        // become 3.
        call(top, "navigator", "clearToAnchor");
        assertTrue(middle.isFinishing());
        assertFalse(anchor.isFinishing());
        assertEquals(3, WXPageQueue.getInstance().getStackSize());

        call(top, "navigator", "clearToAnchor"); // the anchor is right below: nothing to clear
        assertFalse(anchor.isFinishing());
        assertEquals(3, WXPageQueue.getInstance().getStackSize());

        // scrollBack finishes the top page, leaving the anchor on top; the anchor gets exactly one
        // back event, and home stays.
        call(top, "navigator", "scrollBack");
        assertTrue(top.isFinishing());
        assertEquals(anchor, WXPageQueue.getInstance().peek());
        assertEquals(1, backThis.got.size());
        assertFalse(home.isFinishing());
    }
}
