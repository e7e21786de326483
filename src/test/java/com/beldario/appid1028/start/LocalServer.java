package com.beldario.appid1028.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.tools.MapStartHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The code's hosts on 127.0.0.1:80, the POI database file, waiting on the main looper. */
public final class LocalServer {
    private LocalServer() {
    }

    /** Answers the paths, or path?query, of the map (404 otherwise; null drops the connection). */
    public static HttpServer start(Map<String, String> answers) throws Exception {
        // Tries up to 122 times, a second apart: attempt 121 is the first one above 120, so its
        // BindException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                server.createContext("/", exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    // A key with a query wins over the bare path. With "/api.php?x=1" in the map,
                    // that request gets its own answer, while other queries get the path's answer.
                    if (answers.containsKey(exchange.getRequestURI().toString())) {
                        path = exchange.getRequestURI().toString();
                    }
                    String body = answers.get(path);
                    // A key mapped to null closes the exchange without a response, so the client
                    // sees a dropped connection.
                    if (body == null && answers.containsKey(path)) {
                        exchange.close();
                        return;
                    }
                    // A path that is not in the map gets a 404 with the body none.
                    byte[] bytes = (body == null ? "none" : body).getBytes("UTF-8");
                    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                    exchange.close();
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

    public static File dbFile(Context context) {
        File db = new File(new MapStartHelper(context, "1028", new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        db.getParentFile().mkdirs();
        return db;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about ten seconds. It returns quietly on timeout, so
        // the caller must still check the condition itself.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
