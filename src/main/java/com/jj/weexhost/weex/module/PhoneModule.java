/*
 * Bridges phone features to Weex JavaScript: it registers a PhoneReceiver for outgoing-call
 * broadcasts with a minimum duration, reports that receiver's duration, removes it again, and
 * opens the dialer or SMS composer. The JS callback lives in a public static field shared by every
 * instance. getDuration returns a real value only after registerCallMonitoring, and destroy tears
 * the receiver down.
 */
package com.jj.weexhost.weex.module;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.ArrayMap;

import com.jj.weexhost.phone.PhoneReceiver;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.Map;

public class PhoneModule extends WXSDKEngine.DestroyableModule {

    /**
     * Shared across all module instances; only unregisterCallMonitoring resets it to null.
     */
    static public JSCallback callback;

    @JSMethod
    public void registerCallMonitoring(long minDuration, JSCallback jsCallback) {
        PhoneModule.callback = jsCallback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // An existing receiver is reused, so a second registration only updates its duration.
        if (receiver == null) {
            receiver = new PhoneReceiver();
        }
        receiver.setDuration(minDuration);
        mWXSDKInstance.getContext().registerReceiver(receiver, filter);
    }

    @JSMethod
    public void getDuration(JSCallback jsCallback) {
        Map<String, Object> map = new ArrayMap<>();
        if (receiver == null) {
            // A duration of -1 tells JS that no receiver is registered.
            map.put("duration", -1);
            // invokeAndKeepAlive lets JS keep using the same callback for later queries.
            jsCallback.invokeAndKeepAlive(map);
            return;
        }
        map.put("duration", receiver.getDuration());
        jsCallback.invokeAndKeepAlive(map);
    }

    @JSMethod
    public void unregisterCallMonitoring() {
        if (receiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(receiver);
            receiver = null;
            // The receiver and the callback are cleared together, so a later getDuration reports
            // -1.
            callback = null;
        }
    }

    @JSMethod
    public void dial(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod
    public void sms(String phone, String content) {
        Uri uri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", content);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    private PhoneReceiver receiver;

    @Override
    public void destroy() {
        // Unregisters on teardown so the context does not keep the receiver.
        unregisterCallMonitoring();
    }
}
