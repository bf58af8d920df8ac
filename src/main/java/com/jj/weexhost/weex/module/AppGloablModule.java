/*
 * A global Weex module that exposes app-wide script calls: exiting, logging in again, logging in,
 * reading device and version details, and holding the back key. login posts the encrypted
 * credentials and stores the returned session key in Constant._skvalue, which WXHttpAdapter then
 * appends to every request. On success it can save the credentials through SPUtils under
 * TB_SYS_PARAM, and it then asks the server whether the user is an admin. Back-key handling keeps
 * a stack of callbacks per instance in a static map: blockBack pushes, releaseBack pops,
 * isBlockBack notifies the top callback, and destroy drops the instance's stack.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jj.weexhost.application.MyApplication;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.https.IHttpResponseHandleYourself;
import com.jj.weexhost.https.OkJs;
import com.jj.weexhost.sys.GetDeviceId;
import com.jj.weexhost.tool.SPUtils;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.tool.UtilPub;
import com.jj.weexhost.weex.WXPageQueue;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 * app 的一些全局JSAPI总控
 */
public class AppGloablModule extends WXSDKEngine.DestroyableModule{

    /**
     * Static so that isBlockBack can be called without a module object. It is keyed by instance so
     * each page has its own stack, and an entry lives until releaseBack empties it or destroy
     * runs.
     */
    private static Map<WXSDKInstance,Stack<JSCallback>> backHoldCallMap = new HashMap<>();

    /**
     * 主动退出程序
     */
    @JSMethod
    public void exit(){
        MyApplication.exitApp();
    }

    /**
     * 重新登录
     */
    @JSMethod
    public void relogin(Integer type , Boolean clearCache){
        // Clearing the saved credentials makes a later login with empty options answer false
        // instead of reusing them.
        if( clearCache!=null&& clearCache ){
            //清空用户信息
            SPUtils.remove("TB_SYS_PARAM","login_code");
            SPUtils.remove("TB_SYS_PARAM","pwd");
            SPUtils.remove("TB_SYS_PARAM","role");
        }
        // The page queue is refreshed and the login page is loaded with a JSON string, e.g.
        // {"homePageURL":"H","type":"1"}; a null type becomes "null".
        WXPageQueue.getInstance().refresh();
        WXPageQueue.getInstance().loadUrl(Constant.ServerParam.LOGIN_URI.getValue(),"{\"homePageURL\":\""+Constant.ServerParam.HOME_URI.getValue()+"\",\"type\":\""+type+"\"}");
    }

    /**
     * 尝试登录
     */
    @JSMethod
    public void login(JSONObject options , final JSCallback callback ){

        // Each known key is removed from options so that the loop below forwards only the
        // remaining fields as extra form parameters.
        String _login_code = (String) options.remove("login_code");
        if(UtilPub.isEmpty(_login_code)) _login_code=SPUtils.getString("TB_SYS_PARAM","login_code");
        String _pwd = (String) options.remove("pwd");
        // A saved password is already encrypted, so only a newly supplied one goes through
        // UtilEncode.encrypt; finalPwd is therefore saved in encrypted form.
        if(UtilPub.isEmpty(_pwd)) _pwd = SPUtils.getString("TB_SYS_PARAM","pwd");
        else _pwd = UtilEncode.encrypt(_pwd);
        String _role_id = (String) options.remove("role");
        if(UtilPub.isEmpty(_role_id)) _role_id = SPUtils.getString("TB_SYS_PARAM","role");

        if(UtilPub.isEmpty(_login_code)||UtilPub.isEmpty(_pwd)){
            callback.invoke(false); //没有用户名或者密码
            return;
        }
        //有记住登录用户名密码则执行向服务端登录操作
        Boolean fromUser = (Boolean)options.remove("cache");
        Map<String, String> param = new HashMap<String, String>();
        param.put("username", UtilEncode.encrypt(_login_code));
        param.put("password", _pwd);
        param.put("roleId", _role_id);
        //其它参数加入
        for( String key:options.keySet()){
            // getString turns non-string values into text; an extra key such as username
            // overwrites the value set above.
            param.put(key,options.getString(key));
        }
        param.put("device_key", GetDeviceId.getDeviceId(mWXSDKInstance.getContext()));
        final String finalLoginCode = _login_code;
        final String finalPwd = _pwd;
        OkJs http = new OkJs   (new IHttpResponseHandleYourself() {
            @Override
            public void onResult(@Nullable String result, @NotNull String requestId) {
                //判断是否成功登录，结果通过callback返回
                if(UtilPub.isEmpty(result)|| !result.startsWith("{")) {
                    callback.invoke(false);
                    return;
                }
                JsonObject retObj = new JsonParser().parse(result).getAsJsonObject();
                JsonElement elSuccess = retObj.get("success");
                // A missing success field counts as failure.
                boolean success = elSuccess!=null && elSuccess.getAsBoolean();
                Map _retMap = new HashMap<String,Object>();
                if(success){
                    //保存sessionId
                    Constant._skvalue = retObj.get("msg").getAsString();
                    if(fromUser!=null&&fromUser){
                        //记住此次登录信息
                        SPUtils.putString("TB_SYS_PARAM","login_code",finalLoginCode);
                        SPUtils.putString("TB_SYS_PARAM","pwd",finalPwd);
                    }
                    _retMap.put("success",success);
                    // The admin check runs after the callback and uses the session key just
                    // stored.
                    callback.invoke(_retMap);
                    //登录成功，去询问当前用户是否系统管理员身份
                    checkUserRole();
                }else{
                    // On failure every reply field is copied as text, and success=false is put
                    // last so it overrides any success value from the server.
                    for( String key:retObj.keySet()){
                        //其它错误返回字段,直接返回给前端
                        _retMap.put(key,retObj.get(key).getAsString());
                    }
                    _retMap.put("success",success);
                    callback.invoke(_retMap);
                }
            }
        });
        http.post(param,Constant.HOST_URL + "/framework/login_ajax.do?_ct=3");
    }

    @JSMethod(uiThread = true)
    public void blockBack(JSCallback callback){
        // Nested blocks stack up: each blockBack adds one callback, and only the newest one is
        // notified on back.
        Stack<JSCallback> backHoldCall = backHoldCallMap.get(mWXSDKInstance);
        if(backHoldCall==null){
            backHoldCall = new Stack<JSCallback>();
            backHoldCallMap.put(mWXSDKInstance,backHoldCall);
        }
        backHoldCall.add(callback);
    }

    @JSMethod(uiThread = true)
    public void releaseBack(){
        Stack<JSCallback> backHoldCall = backHoldCallMap.get(mWXSDKInstance);
        if(backHoldCall==null) {
            return;
        }else{
            // Pops the newest block; once none remain, the entry is removed and isBlockBack
            // answers false.
            backHoldCall.pop();
            if(backHoldCall.size()==0){
                backHoldCallMap.remove(mWXSDKInstance);
            }
        }
    }

    public static boolean isBlockBack(WXSDKInstance instance){
        Stack<JSCallback> backHoldCall = backHoldCallMap.get(instance);
        if(backHoldCall==null){
            return false;
        }else {
            // The top callback is invoked with keep-alive so it can be notified on every back
            // press until it is released; true means a callback was notified.
            JSCallback jsCallback = backHoldCall.peek();
            if(jsCallback==null){
                return false;
            }else{
                jsCallback.invokeAndKeepAlive(null);
                return true;
            }
        }
    }


    @Override
    public void destroy() {
        // Drops this instance's stack so that the static map no longer holds its callbacks after
        // the page is destroyed.
        backHoldCallMap.remove(mWXSDKInstance);
    }

    @JSMethod
    public void getSysInfo( JSCallback callback ){
        Map retMap = new HashMap();
        PackageInfo packageInfo = null;
        try {
            Context context = mWXSDKInstance.getContext();
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        retMap.put("versionName",packageInfo.versionName);
        retMap.put("versionCode",packageInfo.versionCode);
        retMap.put("is_dev",Constant.isDev());
        retMap.put("device_key",GetDeviceId.getDeviceId(mWXSDKInstance.getContext()));
        // device_model joins brand and model with a space, e.g. brand B and model M give "B M".
        retMap.put("device_model", Build.BRAND+" "+Build.MODEL);
        callback.invoke(retMap);
    }

    /**
     * 登录后询问是否是管理员
     */
    public static void checkUserRole(){

        Map<String, String> param = new HashMap<String, String>();
        OkJs http = new OkJs   (new IHttpResponseHandleYourself() {
            @Override
            public void onResult(@Nullable String result, @NotNull String requestId) {
                // A reply that is empty, not JSON or without data leaves Constant.isAdmin
                // unchanged.
                if(UtilPub.isEmpty(result)|| !result.startsWith("{")) return;
                JsonObject retObj = new JsonParser().parse(result).getAsJsonObject();
                if(!retObj.has("data")) return;
                // data is itself a JSON string, so it is parsed a second time; a missing isAdmin
                // field sets Constant.isAdmin to false.
                String data = retObj.get("data").getAsString();
                JsonElement elIsAdmin = new JsonParser().parse(data).getAsJsonObject().get("isAdmin");
                Constant.isAdmin = elIsAdmin!=null && elIsAdmin.getAsBoolean();
            }
        });
        // The session key goes in the URL and the body is empty, so this call must run after
        // _skvalue is set, as login does.
        String url = Constant.HOST_URL + "/app/ywt/common/getUserIsAdmin.do?_sk=" + Constant._skvalue;
        http.post("",url,"");
    }


}
