// Stands in for the custom-mode share server that net/ApiClient posts to, on 127.0.0.1.
package com.easyinno.meshblelight.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores each mode posted with header {@code zg-app-cmd: GenerateCustomColorID} (form fields DataHex, CustomName)
 * and answers {@code {"OK":true,"Result":"<its id>"}}. The app reaches it when the system property
 * {@code share.baseUrl} is set to {@link #url()}.
 */
public class ShareStandIn {
    /** The posted modes, in order: form field name to value. The id of the n-th is "CM" + n. */
    public final List<Map<String, String>> posted = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ShareStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String reply = "{\"OK\":false,\"err_code\":1,\"err_msg\":\"unknown command\"}";
        if ("GenerateCustomColorID".equals(exchange.getRequestHeaders().getFirst("zg-app-cmd"))) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            posted.add(form);
            reply = "{\"OK\":true,\"Result\":\"CM" + posted.size() + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void close() {
        server.stop(0);
    }
}
