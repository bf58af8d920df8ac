/*
 * Extends the default Weex HTTP adapter so that each outgoing request gets extra query parameters
 * on its URL before it is sent. The first is the session key held in Constant._skvalue, sent as
 * _sk. The second, added only when the form body has a data= field, is a check code sc computed by
 * UtilEncode.getCheckCode over the URL-decoded value of that field. The request is changed in
 * place and then handed to the parent adapter.
 */
package com.jj.weexhost.weex.adapter;

import android.util.Log;

import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.tool.UtilPub;
import com.taobao.weex.adapter.DefaultWXHttpAdapter;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WXHttpAdapter extends DefaultWXHttpAdapter {

    @Override
    public void sendRequest(final WXRequest request, IWXHttpAdapter.OnHttpListener listener) {
        // A separator is always appended, so a URL that gets neither _sk nor sc ends in a bare ?
        // or &.
        if (request.url.contains("?")){
            request.url += "&";
        }else {
            request.url += "?";
        }
        // Records whether _sk was written, so sc gets a leading & only when it follows another
        // parameter; e.g. "a?x=1" becomes "a?x=1&_sk=K&sc=C".
        boolean appendAnd = false;
        //拼接上session id
        if(UtilPub.isNotEmpty(Constant._skvalue)){
            request.url += "_sk="+Constant._skvalue;
            appendAnd = true;
        }
        //拼接参数校验码
        String body = request.body;
        if(UtilPub.isNotEmpty(body)&&(body.startsWith("data=")||body.contains("&data="))){
            String[] params = body.split("&");
            // Only the first data= segment is used, and the loop stops at the first empty segment;
            // e.g. "a=1&&data=x" splits into "a=1", "" and "data=x", so no sc is added.
            for(int i=0,size=params.length;i<size && !UtilPub.isEmpty(params[i]);i++){

                if(!params[i].startsWith("data=")) continue;

                int index = params[i].indexOf("=");
                String dataStr = null;
                try {
                    dataStr = URLDecoder.decode(params[i].substring(index + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("WXHttpAdapter","解析data失败",e);
                }
                if(appendAnd) request.url += "&";
                request.url += "sc="+UtilEncode.getCheckCode(dataStr);
                break;
            }
        }

        super.sendRequest(request, listener);
    }
}
