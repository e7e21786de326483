package com.beldario.appid1028.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid1028.services.ConfigService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void theAppArmsTheDailyAlarmAndItsFiringArmsTheNextOne() {
        ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        assertTomorrowAfternoon(armed);
        alarms.fireAlarm(armed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTomorrowAfternoon(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootActionsReArmTheAlarmAndTheServicesStartOnlyOnTheLanguagesWeekday() {
        String[] actions = {"android.intent.action.BOOT_COMPLETED", "android.intent.action.QUICKBOOT_POWERON",
                "android.intent.action.REBOOT", "android.intent.action.MY_PACKAGE_REPLACED"};
        String[] langs = {"en", "ru", "de"};
        int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY};
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < actions.length; i++) {
            int lang = i % langs.length;
            Locale.setDefault(new Locale(langs[lang]));
            alarms.getNextScheduledAlarm();
            new AlarmReceiver().onReceive(app, new Intent(actions[i]));
            assertTomorrowAfternoon(alarms.getNextScheduledAlarm());
            Intent first = shadowOf(app).getNextStartedService();
            if (today == days[lang]) {
                assertEquals(NewMapOrDbService.class.getName(), first.getComponent().getClassName());
                assertEquals(ConfigService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            } else {
                assertNull(actions[i] + " " + langs[lang], first);
            }
        }
        new AlarmReceiver().onReceive(app, new Intent("android.intent.action.SCREEN_ON"));
        assertNull(alarms.getNextScheduledAlarm());
    }

    private static void assertTomorrowAfternoon(ShadowAlarmManager.ScheduledAlarm alarm) {
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 14);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        long from = tomorrow.getTimeInMillis();
        assertTrue(alarm.triggerAtTime >= from && alarm.triggerAtTime < from + (3 * 60 + 46) * 60000L + 1000);
    }
}
