/*
 * Drives the adapters the application gives the Weex engine, calling them the way the engine does,
 * against a page container started with a stored login. HTTP requests get the session key and a
 * check code appended to their URL. Page links are resolved against the server, images are loaded
 * into views, and the web socket adapter is the app's own. send blocks on an HTTP listener until
 * the adapter answers, since the answer may arrive on another thread.
 */
package com.jj.weexhost.weex;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.weex.adapter.websocket.DefaultWebSocketAdapter;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;
import com.taobao.weex.dom.WXImageQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

/** The adapters the app gives the engine, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class WeexAdaptersTest {

    /**
     * The answer arrives through onHttpFinish, possibly on another thread, so it is stored in an
     * AtomicReference and polled until set.
     */
    private static String send(IWXHttpAdapter adapter, WXRequest request) throws InterruptedException {
        AtomicReference<WXResponse> answer = new AtomicReference<>();
        adapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHttpFinish(WXResponse response) {
                answer.set(response);
            }
        });
        waitFor("the answer", () -> answer.get() != null);
        assertEquals("200", answer.get().statusCode);
        // The body is decoded with the platform default charset.
        return new String(answer.get().originalData);
    }

    /** A page's POST with a data parameter. */
    private static WXRequest post(String url, String data) throws Exception {
        // The body is form-encoded with a single data field, URL-encoded as UTF-8 so non-ASCII
        // text survives.
        WXRequest request = new WXRequest();
        request.url = url;
        request.method = "POST";
        request.body = "data=" + URLEncoder.encode(data, "UTF-8");
        return request;
    }

    @Test
    public void adaptersServeThePagesOfTheContainer() throws Exception {
        // A stored valid login lets the start reach the home page, which gives a session key for
        // the HTTP check below.
        Pages.storeLogin("admin", UtilEncode.encrypt("admin123"));
        WxPageActivity page = Pages.start(new android.content.Intent()).get();
        WxPageActivityTest.waitForPage(page, "page: 'home'");

        // HTTP: the session key and the check code of the data are added, and the server answers
        String url = Constant.HOST_URL + "/app/ywt/common/getUserIsAdmin.do";
        // The URL is saved before the call because the adapter rewrites request.url in place.
        WXRequest request = post(url, "{\"q\":\"管理员\"}");
        String answer = send(WXSDKManager.getInstance().getIWXHttpAdapter(), request);
        // The adapter appends _sk with the current session key and sc with UtilEncode.getCheckCode
        // computed over the raw, unencoded data.
        assertEquals(url + "?_sk=" + Constant._skvalue + "&sc=" + UtilEncode.getCheckCode("{\"q\":\"管理员\"}"), request.url);
        // The server's answer embeds its JSON as an escaped string, so the flag appears with a
        // backslash before the quote.
        assertTrue(answer, answer.contains("isAdmin\\\":true"));

        // URI: links of the page resolved against the server
        URIAdapter uris = WXSDKManager.getInstance().getURIAdapter();
        // A bare file name resolves into /weex/ywt/dist/, while a path with a leading slash
        // resolves against the server root.
        assertEquals(BuildConfig.SERVER_URL + "/weex/ywt/dist/detail.js",
                uris.rewrite(page.mWXSDKInstance, URIAdapter.LINK, Uri.parse("detail.js")).toString());
        assertEquals(BuildConfig.SERVER_URL + "/app/com.do",
                uris.rewrite(page.mWXSDKInstance, URIAdapter.LINK, Uri.parse("/app/com.do")).toString());

        // image: loaded from the server into the view
        ImageView image = new ImageView(page);
        // The image loader fills the view asynchronously, so the test polls until a BitmapDrawable
        // appears and then checks the decoded width against the served image's.
        WXSDKManager.getInstance().getIWXImgLoaderAdapter().setImage(BuildConfig.SERVER_URL + "/weex/ywt/images/logo.png",
                image, WXImageQuality.ORIGINAL, new WXImageStrategy());
        waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // web socket: the engine makes the app's OkHttp adapter
        assertTrue(WXSDKManager.getInstance().getIWXWebSocketAdapter() instanceof DefaultWebSocketAdapter);
    }
}
