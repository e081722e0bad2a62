/*
 * These Robolectric tests check the reminder chain in several steps. The first test checks the
 * alarm that MainActivity registers and the notification the receiver posts. Another checks that
 * quiet hours suppress the notification unless the nightSwitch extra is set. The last checks how
 * the sound rotates through activeSongs.txt. Helpers fake the local hour by replacing the default
 * time zone, and restoreZone puts the captured zone back after every test.
 */
package ru.zendatix.zikrreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShortTimeEntryReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The zone is captured when the test instance is built, before any setHour call changes the
     * default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void launchSchedulesHourlyReminderThatPostsNotification() {
        Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // A single launch must leave exactly one scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(ShortTimeEntryReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Noon is chosen so that firing falls outside quiet hours and a notification is expected.
        setHour(12);
        alarms.fireAlarm(alarm);
        Notification n = posted();
        assertEquals(context.getString(R.string.rememberYourGod), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.memo))
                .contains(n.extras.getString(Notification.EXTRA_TEXT)));
        assertTrue(sound(n).matches("song[1-4]"));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void quietHoursPostNoReminderUnlessNightSwitch() {
        // At 3 o'clock local time the receiver must post nothing, unless nightSwitch is true.
        setHour(3);
        assertNull(receive(false));
        assertEquals(context.getString(R.string.rememberYourGod),
                receive(true).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void soundsRotateOnePlacePerReminderAndEmptyListSoundsSong1() throws Exception {
        writeSongs(R.raw.song4 + "\n" + R.raw.song2 + "\n" + R.raw.song3 + "\n");
        // With the list song4, song2, song3, four broadcasts advance one place each and wrap:
        // song4, song2, song3, then song4 again.
        for (String expected : new String[]{"song4", "song2", "song3", "song4"}) {
            assertEquals(expected, sound(receive(false)));
        }
        writeSongs("");
        SharedPreferences sp = context.getSharedPreferences(ShortTimeEntryReceiver.ZIKR_SETTINGS, Context.MODE_PRIVATE);
        // The counter is set to 2 so the test can show that an empty list still falls back to
        // song1 and leaves the stored counter at 2.
        sp.edit().putInt("tasbihNumber", 2).commit();
        assertEquals("song1", sound(receive(false)));
        assertEquals(2, sp.getInt("tasbihNumber", 0));
    }

    private void setHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is the whole-hour difference from UTC, kept in 0..23. For example, a target
        // of 3 with a UTC hour of 22 gives (3-22+24)%24 = 5, and 22+5 wraps to 3.
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour + 24) % 24 * 3600000, "test"));
    }

    private void writeSongs(String lines) throws Exception {
        // Fixing noon here keeps the receive calls that follow outside quiet hours.
        setHour(12);
        try (FileOutputStream out = context.openFileOutput("activeSongs.txt", Context.MODE_PRIVATE)) {
            out.write(lines.getBytes());
        }
    }

    private Notification receive(boolean nightSwitch) {
        context.sendBroadcast(new Intent(context, ShortTimeEntryReceiver.class).putExtra("nightSwitch", nightSwitch));
        return posted();
    }

    private Notification posted() {
        // Idling the looper delivers the pending broadcast before the notification with id 101 is
        // looked up, which returns null if nothing was posted.
        ShadowLooper.idleMainLooper();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101);
    }

    private String sound(Notification n) {
        String id = n.sound.getLastPathSegment();
        // The sound must be an android.resource URI for this package whose last segment is the
        // numeric resource id.
        assertEquals("android.resource://ru.zendatix.zikrreminder/" + id, n.sound.toString());
        return context.getResources().getResourceEntryName(Integer.parseInt(id));
    }
}
