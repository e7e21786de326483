/*
 * Checks the daily alarm of AlarmReceiver under Robolectric. The alarm armed at app start, and the
 * one re-armed on each boot-type broadcast, must be an RTC_WAKEUP alarm for tomorrow afternoon.
 * Each firing or boot broadcast replaces the old alarm with a fresh one. NewMapOrDbService and
 * then ConfigService start only when today is the weekday tied to the default language. Other
 * broadcasts must arm nothing.
 */
package com.beldario.appid1028.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid1028.services.ConfigService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * The default locale is global to the JVM, so it is saved here and restored after the test for
     * the tests that follow.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void theAlarmArmedAtStartAndEachBootReArmItAndStartTheServicesOnlyOnTheLanguagesWeekday() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
        // The first action is the app's own alarm, which is fired; the rest are sent straight to
        // onReceive.
        String[] actions = {AlarmHelper.alarmAction, "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON", "android.intent.action.REBOOT", "android.intent.action.MY_PACKAGE_REPLACED"};
        String[] langs = {"en", "ru", "de"};
        // Weekday per language by index: en Monday, ru Tuesday, de Wednesday; i % 3 pairs each
        // action with one of them.
        int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY};
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < actions.length; i++) {
            Locale.setDefault(new Locale(langs[i % 3]));
            // On the first pass this is the alarm armed at app start; later it is the one armed by
            // the previous pass.
            ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
            assertTomorrowAfternoon(armed);
            if (i == 0) {
                alarms.fireAlarm(armed);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                new AlarmReceiver().onReceive(app, new Intent(actions[i]));
            }
            // Each firing or boot broadcast must arm a new alarm rather than keep the old one.
            assertNotSame(armed, alarms.peekNextScheduledAlarm());
            Intent first = shadowOf(app).getNextStartedService();
            // The branch taken depends on the real weekday, so on any given day each language
            // exercises one side.
            if (today == days[i % 3]) {
                assertEquals(NewMapOrDbService.class.getName(), first.getComponent().getClassName());
                assertEquals(ConfigService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            } else {
                // The action is the failure message, naming which broadcast started a service on
                // the wrong day.
                assertNull(actions[i], first);
            }
        }
        // Removes the alarm left by the loop, so the check below sees only what SCREEN_ON arms.
        alarms.getNextScheduledAlarm();
        new AlarmReceiver().onReceive(app, new Intent("android.intent.action.SCREEN_ON"));
        assertNull(alarms.getNextScheduledAlarm());
    }

    private static void assertTomorrowAfternoon(ShadowAlarmManager.ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, 1);
        // Builds 14:00:00.000 tomorrow in the default time zone as the earliest allowed trigger
        // time.
        from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 14, 0, 0);
        from.set(Calendar.MILLISECOND, 0);
        long offset = alarm.triggerAtTime - from.getTimeInMillis();
        // Example: the window is (3 × 60 + 46) × 60000 + 1000 = 13,561,000 ms, so the alarm must
        // trigger from 14:00:00 tomorrow up to just before 17:46:01.
        assertTrue(offset >= 0 && offset < (3 * 60 + 46) * 60000L + 1000);
    }
}
