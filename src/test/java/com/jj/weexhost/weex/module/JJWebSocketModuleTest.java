/*
 * Drives the page's webSocket module through the bridge, once against a local MockWebServer that
 * upgrades to a WebSocket and echoes text, and once against a loopback port with nothing
 * listening. Each test registers its onopen, onmessage, onclose and onerror handlers first and
 * only then calls the WebSocket method, so every event has a handler when it fires. It then waits
 * on those handlers in the order the events come.
 */
package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jj.weexhost.AppTestSupport.Answers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The webSocket module: open, send, the echo comes back, close; a refused address fires onerror. */
@RunWith(RobolectricTestRunner.class)
public class JJWebSocketModuleTest {
    /**
     * Opens a fresh page before each test and closes it after, so the handlers registered here
     * belong to a page that lives only for this test.
     */
    @Rule
    public final ModulePage page = new ModulePage();

    @Test
    public void sendsAndGetsTheEchoThenCloses() throws Exception {
        try (MockWebServer echo = new MockWebServer()) {
            // The server prefixes each text with "echo: " so the test can tell the echo from its
            // own message.
            echo.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    webSocket.send("echo: " + text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answering the client's close frame with the same code and reason completes
                    // the close handshake, which is what lets onclose report 1000 and "bye".
                    webSocket.close(code, reason);
                }
            }));
            // Port 0 lets the system pick a free loopback port, which getPort reads back for the
            // URL.
            echo.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            Answers open = new Answers();
            Answers message = new Answers();
            Answers close = new Answers();
            Answers error = new Answers();
            page.call("webSocket", "onopen", open);
            page.call("webSocket", "onmessage", message);
            page.call("webSocket", "onclose", close);
            page.call("webSocket", "onerror", error);
            // The fourth argument is the requested subprotocol; after onopen the server has the
            // upgrade request, and its Sec-WebSocket-Protocol header must be "chat".
            page.call("webSocket", "WebSocket", "ws://127.0.0.1:" + echo.getPort() + "/echo", "chat");
            open.await(1);
            assertEquals("chat", echo.takeRequest().getHeader("Sec-WebSocket-Protocol"));
            // Non-ASCII text checks that the message survives the bridge and the socket's UTF-8
            // text frames unchanged.
            page.call("webSocket", "send", "你好");
            assertEquals("echo: 你好", ((Map<?, ?>) message.await(1)).get("data"));
            page.call("webSocket", "close", 1000, "bye");
            Map<?, ?> closed = (Map<?, ?>) close.await(1);
            assertEquals(1000, closed.get("code"));
            assertEquals("bye", closed.get("reason"));
            // Checked last, so it covers the whole exchange, including the clean close.
            assertEquals(0, error.got.size());
        }
    }

    @Test
    public void aRefusedAddressFiresOnerror() throws Exception {
        int port;
        // Opening and at once closing a server socket on port 0 yields a loopback port with no
        // listener, so the later connect is refused.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Answers open = new Answers();
        Answers error = new Answers();
        page.call("webSocket", "onopen", open);
        page.call("webSocket", "onerror", error);
        page.call("webSocket", "WebSocket", "ws://127.0.0.1:" + port + "/echo", "");
        String data = (String) ((Map<?, ?>) error.await(1)).get("data");
        // Passing data as the failure message shows the whole error text if the host is missing
        // from it.
        assertTrue(data, data.contains("127.0.0.1"));
        assertEquals(0, open.got.size());
    }
}
