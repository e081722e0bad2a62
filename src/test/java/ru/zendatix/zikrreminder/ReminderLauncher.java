/*
 * This is a manual driver rather than a check: it asserts nothing and only prints. It launches
 * MainActivity the way the launcher would, takes the hourly alarm that onCreate registered, and
 * fires it under Robolectric. After each firing it reads the notification with id 101 and prints
 * its title, text and sound name, or a placeholder line when none was posted.
 */
package ru.zendatix.zikrreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app: opens MainActivity from the launcher, fires its alarm three times, prints each reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderLauncher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() drives the activity through onCreate, which writes the song list and registers
        // the alarm.
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        for (int i = 1; i <= 3; i++) {
            // Each pass fires whichever alarm is next in the shadow's schedule.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            // Idling the main looper delivers the broadcast, so the receiver can post before the
            // notification is read.
            ShadowLooper.idleMainLooper();
            Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                    .getNotification(101);
            // With no notification posted, the loop skips to the next firing.
            if (n == null) {
                System.out.println("Reminder " + i + ": none in quiet hours");
                continue;
            }
            // The sound URI ends in a raw resource id as decimal text, which is turned back into
            // its entry name, such as song3.
            String sound = app.getResources().getResourceEntryName(Integer.parseInt(n.sound.getLastPathSegment()));
            System.out.println("Reminder " + i + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " | sound " + sound);
        }
    }
}
