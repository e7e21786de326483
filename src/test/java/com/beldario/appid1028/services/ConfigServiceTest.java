package com.beldario.appid1028.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.LocalServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    @Test
    public void theServiceEntersTheForegroundAndAppliesTheServersConfiguration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = LocalServer.start(Collections.singletonMap("/api.php",
                "{\"offline_map_name\":\"offlineMapNew\",\"is_db_need_update\":1,\"db_size_server\":5}"));
        try {
            ConfigService service = Robolectric.buildIntentService(ConfigService.class).create().get();
            assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
            service.onHandleIntent(new Intent(app, ConfigService.class));
        } finally {
            server.stop(0);
        }
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        assertEquals("offlineMapNew", prefs.loadStringPreferences("offline_map_name"));
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals(5f, prefs.loadFloatPreferences("db_size_server"), 0f);
    }
}
