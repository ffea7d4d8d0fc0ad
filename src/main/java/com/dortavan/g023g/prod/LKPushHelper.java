/*
 * Schedules, cancels and clears local notifications, one slot per LocalPushType. addLocalPush
 * packs the type's ordinal, title and body into a broadcast Intent for LocalPushReceiver and sets
 * a wake-up alarm on it. When the alarm fires, the receiver posts a notification whose id is that
 * same ordinal. The ordinal is both the PendingIntent request code and the notification id, which
 * is how cancelLocalPush finds a type's alarm and clearPushNotification finds the posted
 * notifications.
 */
package com.dortavan.g023g.prod;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Local push: an alarm per type that, when it fires, posts that type's notification.
 */
public class LKPushHelper {
    private static final String CHANNEL_ID = "local_push";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    /** The push kinds that Unity names by number. */
    public enum LocalPushType {
        TYPE_0, TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5, TYPE_6, TYPE_7;

        public static LocalPushType valueFromInt(int value) {
            // Accepts 0 to values().length - 1, which is 0 to 7 for the eight constants; 8 or -1
            // throws rather than being clamped.
            if (value < 0 || value >= values().length) throw new IllegalArgumentException("unknown push type " + value);
            return values()[value];
        }
    }

    public void addLocalPush(Context context, LocalPushType type, long alarmTimeMilliSecond, String contentTitle, String contentBody) {
        Intent intent = new Intent(context, LocalPushReceiver.class)
                .putExtra(EXTRA_TYPE, type.ordinal())
                .putExtra(EXTRA_TITLE, contentTitle)
                .putExtra(EXTRA_BODY, contentBody);
        // RTC_WAKEUP takes a wall-clock time in epoch milliseconds and wakes the device. The
        // PendingIntent is keyed by the type's request code and built with FLAG_UPDATE_CURRENT, so
        // a second call for the same type replaces the earlier alarm and its extras instead of
        // adding another.
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, alarmTimeMilliSecond, pendingIntent(context, type, intent));
    }

    public void cancelLocalPush(Context context, LocalPushType type) {
        // An Intent without extras still matches the scheduled one, since PendingIntent matching
        // ignores extras; the request code selects this type's slot.
        PendingIntent pending = pendingIntent(context, type, new Intent(context, LocalPushReceiver.class));
        alarmManager(context).cancel(pending);
        // Cancelling the PendingIntent as well as the alarm drops the token itself, so the next
        // addLocalPush for this type creates a new one.
        pending.cancel();
    }

    public void clearPushNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the posted notifications of every type by their ordinal ids; scheduled alarms
        // stay set.
        for (LocalPushType type : LocalPushType.values()) manager.cancel(type.ordinal());
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    // One request code per type, so a type has one pending alarm at a time.
    private static PendingIntent pendingIntent(Context context, LocalPushType type, Intent intent) {
        // FLAG_IMMUTABLE stops the sender of the alarm from altering the intent, while
        // FLAG_UPDATE_CURRENT still lets this class overwrite the extras.
        return PendingIntent.getBroadcast(context, type.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Posts the notification when the alarm fires. */
    public static class LocalPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // Notification channels exist from API 26 on, and notifications there need one; older
            // versions use the builder that takes no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every alarm; creating a channel with an id that already exists does not
                // replace that channel's settings.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent launch = new Intent(context, MainActivity.class);
            builder.setSmallIcon(R.drawable.push_icon)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_BODY))
                    .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            // The type's ordinal, or 0 if the extra is missing, is the notification id, so a newer
            // alarm of the same type replaces its shown notification instead of adding another.
            manager.notify(intent.getIntExtra(EXTRA_TYPE, 0), builder.build());
        }
    }
}
