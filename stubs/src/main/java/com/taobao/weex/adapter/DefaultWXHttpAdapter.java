// Stand-in for the Weex SDK's DefaultWXHttpAdapter: sends a WXRequest with HttpURLConnection on a
// background thread and reports the answer to the listener (from that thread).
package com.taobao.weex.adapter;

import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.BufferedSource;
import okio.Okio;

public class DefaultWXHttpAdapter implements IWXHttpAdapter {

    private ExecutorService mExecutorService;

    @Override
    public void sendRequest(final WXRequest request, final OnHttpListener listener) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(3);
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onHttpStart();
                }
                WXResponse response = new WXResponse();
                try {
                    HttpURLConnection connection = openConnection(request);
                    int code = connection.getResponseCode();
                    response.statusCode = String.valueOf(code);
                    if (code >= 200 && code <= 299) {
                        response.originalData = readAll(connection.getInputStream());
                    } else {
                        InputStream err = connection.getErrorStream();
                        response.errorCode = String.valueOf(code);
                        response.errorMsg = err == null ? connection.getResponseMessage() : new String(readAll(err), "UTF-8");
                    }
                    connection.disconnect();
                } catch (IOException | RuntimeException e) {
                    response.statusCode = "-1";
                    response.errorCode = "-1";
                    response.errorMsg = e.getMessage();
                }
                if (listener != null) {
                    listener.onHttpFinish(response);
                }
            }
        });
    }

    private HttpURLConnection openConnection(WXRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setConnectTimeout(request.timeoutMs);
        connection.setReadTimeout(request.timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        if (request.paramMap != null) {
            for (Map.Entry<String, String> header : request.paramMap.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
        String method = request.method == null ? "GET" : request.method.toUpperCase();
        connection.setRequestMethod(method);
        if (request.body != null && ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(request.body.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(in))) {
            return source.readByteArray();
        }
    }
}
