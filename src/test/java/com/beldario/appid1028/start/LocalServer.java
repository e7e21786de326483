package com.beldario.appid1028.start;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The code's hosts on 127.0.0.1:80: answers each path of the map (query ignored), 404 otherwise; a null answer drops the connection. */
public final class LocalServer {
    private LocalServer() {
    }

    public static HttpServer start(final Map<String, String> answers) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                server.createContext("/", exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    if (answers.containsKey(path) && answers.get(path) == null) {
                        exchange.close();
                        return;
                    }
                    String body = answers.get(path);
                    byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                });
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt > 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }
}
