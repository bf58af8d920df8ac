/*
 * Renders the a, web and gif-image components directly against the home page opened before each
 * test, then drives each as a user or the renderer would. render creates the host view, attaches
 * it to the page on top and only then applies attributes, so attribute handlers see an attached
 * view. The a test covers both navigation paths: a new activity when inStack is set, and an
 * in-place page swap otherwise. The web test wraps the WebView's internal provider in a proxy to
 * capture postUrl calls, and the gif test polls until Glide delivers a GifDrawable.
 */
package com.jj.weexhost.weex.component;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static com.jj.weexhost.weex.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.weex.WXPageQueue;
import com.jj.weexhost.weex.WxPageActivity;
import com.jj.weexhost.weex.component.web.JJWXWeb;
import com.jj.weexhost.weex.component.web.JJWXWebView;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The a, web and gif-image components as the renderer makes them. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * Home page activity, reopened before each test; its SDK instance is passed to every component
     * built here.
     */
    private WxPageActivity home;

    @Before
    public void openHome() throws Exception {
        startApp();
        home = open(pageIntent("/weex/ywt/dist/home.js")).get();
    }

    /** Makes the component's view, lays it out in the page and sets its attributes. */
    private <C extends WXComponent<?>> C render(C component, Map<String, Object> attrs) {
        // createView has to run first, because getHostView is read right after it to attach the
        // view.
        component.createView();
        ViewGroup container = home.findViewById(R.id.container);
        // The container's last child is taken as the page currently shown, so components attach to
        // the page on top.
        ViewGroup page = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        // Fixed 64 by 64 layout params give the view a definite size regardless of the page's own
        // content.
        page.addView(component.getHostView(), new FrameLayout.LayoutParams(64, 64));
        // Attributes go on last, so handlers such as src loading find a created and attached host
        // view.
        component.updateAttrs(attrs);
        return component;
    }

    private static BasicComponentData data(String type) {
        // Every component gets ref "1" under parent "_root"; only the type differs, since each
        // test constructs the component class itself.
        return new BasicComponentData("1", type, "_root");
    }

    @Test
    public void aOpensItsHrefInANewPageOrThisOne() throws Exception {
        // A relative href with inStack "true" resolves against the page's dist directory:
        // "detail.js" becomes HOST_URL + "/weex/ywt/dist/detail.js", opened in a new activity with
        // the WEEX action.
        JJWXA inStack = render(new JJWXA(home.mWXSDKInstance, null, data("a")), new java.util.HashMap<String, Object>() {{
            put("href", "detail.js");
            put("inStack", "true");
        }});
        inStack.getHostView().performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.jj.app.ywt.intent.action.WEEX", intent.getAction());
        assertEquals(Constant.HOST_URL + "/weex/ywt/dist/detail.js", intent.getDataString());

        // An absolute path without inStack starts no activity: home shows the detail page itself,
        // so the page stack still holds only one page.
        JJWXA here = render(new JJWXA(home.mWXSDKInstance, null, data("a")),
                Collections.singletonMap("href", "/weex/ywt/dist/detail.js"));
        here.getHostView().performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The detail page loads asynchronously, so the check polls until the shown source begins
        // with the detail marker.
        waitFor("the detail page", () -> shown(home).startsWith("// detail page"));
        assertEquals(1, WXPageQueue.getInstance().getStackSize());
    }

    @Test
    public void webLoadsItsSrcAndPostsItsPostData() throws Exception {
        // A path-only src is prefixed with HOST_URL: "/page/view.html" becomes HOST_URL +
        // "/page/view.html".
        JJWXWeb web = render(new JJWXWeb(home.mWXSDKInstance, null, false, data("web")),
                Collections.singletonMap("src", "/page/view.html"));
        assertTrue(web.getHostView() instanceof JJWXWebView);
        assertTrue(((WebView) web.getHostView()).getSettings().getJavaScriptEnabled());
        assertEquals(Constant.HOST_URL + "/page/view.html", shadowOf((WebView) web.getHostView()).getLastLoadedUrl());

        // Empty attributes, so nothing is loaded or posted before the provider is swapped below.
        JJWXWeb form = render(new JJWXWeb(home.mWXSDKInstance, null, false, data("web")), Collections.emptyMap());
        WebView view = (WebView) form.getHostView();
        List<Object[]> posts = new ArrayList<>();
        // The provider interface is a hidden framework type reached by name; the proxy forwards
        // every call to the real provider and records only the postUrl arguments (url, body
        // bytes).
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(),
                new Class[]{providerType}, (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) posts.add(args);
                    return method.invoke(provider, args);
                }));
        form.updateAttrs(new java.util.HashMap<String, Object>() {{
            put("src", "/page/form.do");
            put("postData", "{\"id\":\"a&b\"}");
        }});
        assertEquals(1, posts.size());
        assertEquals(Constant.HOST_URL + "/page/form.do", posts.get(0)[0]);
        // The body is "data=" plus the URL-encoded JSON: {"id":"a&b"} becomes
        // %7B%22id%22%3A%22a%26b%22%7D, with the & escaped as %26 so it cannot split the form
        // field.
        assertEquals("data=%7B%22id%22%3A%22a%26b%22%7D", new String((byte[]) posts.get(0)[1], StandardCharsets.UTF_8));
    }

    @Test
    public void gifImageLoadsItsImageThroughGlide() throws Exception {
        GifImage gif = render(new GifImage(home.mWXSDKInstance, null, data("gif-image")),
                Collections.singletonMap("src", Constant.HOST_URL + "/weex/ywt/dist/img/loading.gif"));
        ImageView view = gif.getHostView();
        // Glide decodes off the main thread, so the test polls for the drawable instead of reading
        // it right away.
        waitFor("the gif", () -> view.getDrawable() instanceof GifDrawable);
        assertEquals(2, ((GifDrawable) view.getDrawable()).getFrameCount());
        ((GifDrawable) view.getDrawable()).stop(); // the looping animation would outlive the test
    }
}
