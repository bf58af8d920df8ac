/*
 * Opens BodyTestActivity for one person, passing person_uid and person_name as intent extras. The
 * script callback is kept in a static field for the activity side to answer later. Only one
 * callback is kept, so a second call replaces the first.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.jj.weexhost.bodytest.BodyTestActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class BodyTestModule extends WXModule {

    @Nullable
    public static JSCallback bodyTestCallback ;

    /**
     * 体检异常项目响应请求
     */
    @JSMethod
    public void openBodyTest(String person_uid,String person_name, JSCallback callback ){

        Context mContext = mWXSDKInstance.getContext();
        Intent intent = new Intent(mContext,BodyTestActivity.class);
        intent.putExtra("person_uid",person_uid);
        intent.putExtra("person_name",person_name);
        mContext.startActivity(intent);
        BodyTestModule.bodyTestCallback = callback;
    }
}
