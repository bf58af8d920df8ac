/*
 * A clickable Weex container that acts as a link: a tap reads the href and inStack attributes and
 * navigates. href is not applied as a view property; it is read from the component attributes at
 * click time. When inStack is true, the rewritten URL is started as an Activity intent whose
 * action comes from the weexAction meta-data in the app manifest. Otherwise the URL is passed to
 * WXPageQueue to load as a Weex page.
 */
package com.jj.weexhost.weex.component;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.jj.weexhost.weex.WXPageQueue;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.taobao.weex.utils.WXLogUtils;

/**
 *
 * 支持导航跳转
 *
 */

@Component(lazyload = false)
public class JJWXA  extends WXDiv {

    public JJWXA(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected void onHostViewInitialized(WXFrameLayout host) {
        super.onHostViewInitialized(host);
        // The listener is added once the host view exists, because click handling needs that view.
        addClickListener(new WXComponent.OnClickListener() {
            @Override
            public void onHostViewClick() {

                BasicComponentData basicComponentData = getBasicComponentData();
                if(basicComponentData != null){

                    WXAttr attrs = basicComponentData.getAttrs();
                    String urlStr;
                    // With no href a tap does nothing; the debug log below fires only when the
                    // component data itself is missing.
                    if(attrs!=null && (urlStr = (String) attrs.get("href"))!=null){
                        // String.valueOf turns a missing inStack into "null", and parseBoolean
                        // accepts only "true" in any case. So any other value, including a missing
                        // one, loads the target as a Weex page.
                        String inStack = String.valueOf(attrs.get("inStack"));
                        Boolean needPush = Boolean.parseBoolean(inStack);
                        if(needPush==null) needPush  = false;
                        onClick(null,getInstanceId(),urlStr ,needPush);
                    }
                }else{
                    WXLogUtils.d("WXA","Property href is empty.");
                }
            }
        });
    }

    /**
     * href attribute, handled on click
     */
    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
        // Reporting href as handled keeps the parent from applying it; the value is still read
        // from the attrs on click.
        case "href":
            return true;
        }
        return super.setProperty(key, param);
    }


    private void onClick(View widget, String inst, String url,boolean needPush) {
        // If the instance id no longer resolves, the navigation is skipped.
        WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(inst);
        if (instance == null) {
            return;
        }

        // use rewrite to intercept
        String aUri = instance.rewriteUri(Uri.parse(url), "link").toString();

        // Both branches below use the URI as rewritten by the instance for type link, never the
        // raw href.
        Uri accessibleUri = Uri.parse(aUri);
        if(needPush){
            //native页面
            String action_weex= "";
            try {
                Context context = getContext();
                // If the package lookup fails, the action stays empty and the intent is still
                // started with only the data URI and the category.
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                action_weex = appInfo.metaData.getString("weexAction");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(action_weex, accessibleUri);
            // An implicit intent resolves only to activities whose intent filters declare every
            // category it carries, so this category limits the targets.
            intent.addCategory("com.jujia.android.intent.category.WEEX");
            instance.getContext().startActivity(intent);
        } else {
            //weex页面
            WXPageQueue.getInstance().loadUrl(accessibleUri.toString(),null);
        }
    }

}
