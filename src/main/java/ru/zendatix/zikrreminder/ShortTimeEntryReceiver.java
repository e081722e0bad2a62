/*
 * Posts a reminder notification each time this broadcast arrives, with a randomly picked memo line
 * as its text and a sound taken in turn from a list of raw resource ids stored in an internal
 * file. onReceive calls tasbihNumberRefresher once per broadcast; that method reads the
 * "tasbihNumber" counter in the ZikrSettings preferences, picks the sound, and advances or resets
 * the counter, so the rotation carries over between broadcasts. Unless the intent's "nightSwitch"
 * extra is true, nothing is posted outside hours 8 through 22.
 */
package ru.zendatix.zikrreminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class ShortTimeEntryReceiver extends BroadcastReceiver {

    /**
     * Preferences file that holds the persisted rotation counter read and written by
     * tasbihNumberRefresher.
     */
    public static final String ZIKR_SETTINGS = "ZikrSettings";
    public static final String AZKARS = "Azkars";

    @Override
    public void onReceive(Context context, Intent intent) {

        Resources res = context.getResources();

        String rememberYourGodTitle = res.getString(R.string.rememberYourGod);
        res.getString(R.string.notif_repeat);
        String[] duaArray = res.getStringArray(R.array.tasbih_duas);
        String[] duaMemo = res.getStringArray(R.array.memo);

        Integer[] ringtones = new Integer[]{
                R.raw.song1,
                R.raw.song2,
                R.raw.song3,
                R.raw.song4,
        };

        int memoCount = res.getStringArray(R.array.memo).length;
        Random rand = new Random();
        // nextInt gives 0 to memoCount-1, and memoCount is the length of the same memo array, so
        // duaMemo[memoIndex] stays in range.
        int memoIndex = rand.nextInt(memoCount);

        // Called before the hour check, so the counter advances even when the notification is then
        // suppressed at night.
        int rtId = tasbihNumberRefresher(context);

        SharedPreferences sp = context.getSharedPreferences(ZIKR_SETTINGS,
                Context.MODE_PRIVATE);


        boolean nightAlarmSwitch = intent.getBooleanExtra("nightSwitch", false);

        // The resource id number is used as the path of an android.resource URI inside this
        // package.
        Uri ringtoneUri = Uri.parse("android.resource://ru.zendatix.zikrreminder/" + rtId);

        Intent openScreen = new Intent(context, MainActivity.class);
        PendingIntent contIntent = PendingIntent.getActivity(context, 0, openScreen, Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder = new Notification.Builder(context);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Без ночного режима уведомление отправляется только с 8 до 22 часов
        if (!nightAlarmSwitch) {
            // Hour 22 still passes, so 22:45 posts and 23:05 returns without notifying.
            boolean doNotTouchRelaxTime = hour <= 22 & hour >= 8;
            if (doNotTouchRelaxTime) {
                // setAutoCancel(false) keeps the notification after it is tapped.
                builder.setContentTitle(rememberYourGodTitle)
                        .setContentText(duaMemo[memoIndex])
                        .setTicker(rememberYourGodTitle)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contIntent)
                        .setAutoCancel(false)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(ringtoneUri);
            } else {
                return;
            }
        } else if (nightAlarmSwitch) {
            builder.setContentTitle(rememberYourGodTitle)
                    .setContentText(duaMemo[memoIndex])
                    .setTicker(rememberYourGodTitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contIntent)
                    .setAutoCancel(false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setSound(ringtoneUri);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 101 makes each new reminder replace the previous one instead of stacking.
        nm.notify(101, builder.build());

    }

    public int tasbihNumberRefresher(Context context) {

        int songId;
        SharedPreferences sp = context.getSharedPreferences(ZIKR_SETTINGS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Берем номер тасбиха
        int tasbihNumber = sp.getInt("tasbihNumber", 0);

        ArrayList<Integer> songIds = new ArrayList<>();
        songIds.clear();
        // Получаем массив активных нами тасбихов
        try {
            // Expects one integer resource id per line in the app's private storage.
            FileInputStream fin = context.openFileInput("activeSongs.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line;
            while ((line = reader.readLine()) != null) {
                songIds.add(Integer.valueOf(line));
            }
            reader.close();
        } catch (FileNotFoundException e) {
            // A missing file only logs the trace and leaves the list empty, which selects song1
            // below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Следующий тасбих по кругу; без активных тасбихов — song1
        int arraySize = songIds.size();
        if (arraySize == 0) {
            songId = R.raw.song1;
        } else if (tasbihNumber >= arraySize - 1) {
            songId = songIds.get(arraySize - 1);
            // commit writes synchronously, so the new counter is stored before the broadcast
            // handling finishes.
            editor.putInt("tasbihNumber", 0);
            editor.commit();
        } else if (tasbihNumber < arraySize) {
            songId = songIds.get(tasbihNumber);
            editor.putInt("tasbihNumber", tasbihNumber + 1);
            editor.commit();
        } else {
            songId = R.raw.song1;
        }
        return songId;
    }
}
