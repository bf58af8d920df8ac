package com.jj.weexhost.https;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jj.weexhost.tool.UtilEncode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server shell OkReq checks: its data is handed on only when the check code matches. */
@RunWith(RobolectricTestRunner.class)
public class OkReqTest {
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final IHttpResponse response = new IHttpResponse() {
        @Override
        public void onResult(String body, String type) {
            results.add(body);
        }

        @Override
        public void onFailed(String body, String type) {
            failures.add(body);
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onFailedConnect() {
        }

        @Override
        public void onSocketFailed() {
        }
    };

    /** Posts to a server on this machine that answers with the shell, and waits for the callback. */
    private void postAnswered(String data, String checkCode) throws Exception {
        byte[] shell = ("{\"_ec\":\"0\",\"_et\":\"\",\"_sc\":\"" + checkCode + "\",\"data\":"
                + com.alibaba.fastjson.JSON.toJSONString(data) + "}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, shell.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(shell);
            }
        });
        server.start();
        try {
            new OkReq(response).post("{}", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/im.do", "t");
            waitFor("the answer", () -> !results.isEmpty() || !failures.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dataIsHandedOnOnlyWhenItsCheckCodeMatches() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilEncode.getCheckCode("abc")); // MD5 hex
        String data = "{\"isAdmin\":true}";
        postAnswered(data, UtilEncode.getCheckCode(data));
        assertEquals(Collections.singletonList(data), results);

        results.clear();
        postAnswered(data, UtilEncode.getCheckCode("{\"isAdmin\":false}"));
        assertEquals(Collections.singletonList("请求校验不通过"), failures);
        assertTrue(results.isEmpty());
    }
}
