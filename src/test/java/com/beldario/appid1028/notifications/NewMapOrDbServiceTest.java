/*
 * Runs NewMapOrDbService against a local HTTP server whose /api.php answer carries the server's
 * map and database build dates, then reads the notification the service posts. setUp installs a
 * map file from the assets and a database whose version table holds 1600000000, so each test
 * varies only the server's answer. A newer map date must post the map notification, a different
 * database build the database notification, and equal dates nothing.
 */
package com.beldario.appid1028.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.beldario.appid1028.R;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.preferences.SettingsActivity;
import com.beldario.appid1028.start.LocalServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class NewMapOrDbServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService("notification");
    /**
     * Synchronized because the server answers on its own threads while the test thread fills in
     * the replies.
     */
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<String, String>());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Marks external storage mounted, since the map is installed under the external folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the installed map (dated when the asset was built) and a database of build 1600000000
        FileUtils.copyInputStreamToFile(app.getAssets().open("world.map"),
                new File(new Helper(app).getMobotexFolder() + "offlineMap1028-gh/offlineMap1028.map"));
        // The version table's single row holds the installed database build that the service
        // compares against.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(LocalServer.dbFile(app), null);
        db.execSQL("CREATE TABLE version (sqlite TEXT)");
        db.execSQL("INSERT INTO version VALUES ('1600000000')");
        db.close();
        // Serves each request path from answers; each check puts the /api.php reply in before
        // running the service.
        server = LocalServer.start(answers);
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void aNewerMapOnTheServerPostsTheMapNotificationThatOpensSettings() {
        // 4000000000 is greater than the installed map's date, so the map notification is
        // expected.
        Notification posted = check("4000000000", "1600000000");
        assertEquals(app.getString(R.string.new_offline_map_is_available), posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_from_service", false));
    }

    @Test
    public void aDifferentDatabaseBuildPostsTheDatabaseNotificationAndEqualDatesNone() {
        // A map date not newer than the installed map, with a database build other than
        // 1600000000, gives only the database notification.
        Notification posted = check("1546300800", "1700000000");
        assertEquals(app.getString(R.string.new_version_db_is_available), posted.extras.getString(Notification.EXTRA_TITLE));
        // Clears notification 1, so the next check returns null unless a new notification is
        // posted.
        manager.cancelAll();
        // Both dates match what is installed, so nothing may be posted.
        assertNull(check("1546300800", "1600000000"));
    }

    /** Runs the service against the server's map and database build dates. */
    private Notification check(String mapDate, String dbDate) {
        // The reply is JSON with one key for the map date and one for the database build date.
        answers.put("/api.php", "{\"map_build_date_v3_server_1028\":\"" + mapDate + "\",\"db_build_date_server_1028\":\"" + dbDate + "\"}");
        NewMapOrDbService service = Robolectric.buildIntentService(NewMapOrDbService.class).create().get();
        // The service runs in the foreground under notification id 2, apart from the result
        // notification.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        service.onHandleIntent(new Intent());
        // The result is posted under id 1; null means the service posted nothing.
        return shadowOf(manager).getNotification(1);
    }
}
