/*
 * On launch, this creates a private file listing four raw sound resource ids, but only if the file
 * does not already exist. It then registers an hourly repeating wake-up broadcast to
 * ShortTimeEntryReceiver, with the first one due an hour from now.
 */
package ru.zendatix.zikrreminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Список активных тасбихов для tasbihNumberRefresher
        if (!getFileStreamPath("activeSongs.txt").exists()) {
            try (FileOutputStream fout = openFileOutput("activeSongs.txt", MODE_PRIVATE)) {
                // Each id is written as decimal text followed by a newline, so the file ends with
                // a trailing newline.
                fout.write((R.raw.song1 + "\n" + R.raw.song2 + "\n" + R.raw.song3 + "\n" + R.raw.song4 + "\n").getBytes());
            } catch (IOException e) {
                // A failed write is only logged, and the alarm below is still scheduled.
                e.printStackTrace();
            }
        }

        // Напоминание каждый час
        Intent reminder = new Intent(this, ShortTimeEntryReceiver.class);
        // The same intent, request code 0 and no flags yield an equal PendingIntent on every
        // launch, so setRepeating replaces the earlier alarm rather than adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, reminder, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, alarmIntent);
    }
}
