/*
 * Posts a reminder notification when the broadcast arrives, but only when notifications are
 * permitted. On Android O and later it first creates the channel if it is missing. The text
 * rotates through a string array, indexed by a persisted show counter. Tapping the notification
 * opens StartupActivity. After posting, the counter is incremented and a 24- or 48-hour delay in
 * milliseconds is handed to RewardDialog.show.
 */
package com.calnebex.ralnovik.ext

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.StartupActivity
import app.billing.AppPrefs
import dialogs.RewardDialog

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // When the context is null or the permission is denied, nothing runs, so the counter is
        // not incremented either.
        if (context != null && ContextCompat.checkSelfPermission(
                context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The id "BM_CHANNEL" must match the channel id passed to the builder below, or
                // the notification has no channel to post to on Android O and later.
                val channelExist = notificationManager.getNotificationChannel("BM_CHANNEL")
                if (channelExist == null) notificationManager.createNotificationChannel(NotificationChannel("BM_CHANNEL",
                        context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH))
            }
            val pref = AppPrefs.notificationsShowCount
            val count = pref.value

            val notificationReminds = context.resources.getStringArray(
                    R.array.notification_reminders)
            // The modulo wraps the counter through the array, so the reminders repeat in order;
            // with 3 reminders, count 4 picks index 1.
            val remind = notificationReminds[count % notificationReminds.size]

            val builder = NotificationCompat.Builder(context,
                    "BM_CHANNEL")
                    .setSmallIcon(R.drawable.stat_notify) //设置图
                    .setContentTitle(context.getString(R.string.notification_lost_title))//设置标题
                    .setContentText(remind).setAutoCancel(true) //单击后消失

            val startActivity = PendingIntent.getActivity(context, 0,
                    Intent(context, StartupActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setContentIntent(startActivity)
            val manager = NotificationManagerCompat.from(context)
            // Because the id 101 is fixed, each new reminder replaces the one already shown
            // instead of stacking.
            manager.notify(101, builder.build())
            val now = count + 1
            pref.value = now
            // The first reminder follows after a day, later ones after two days
            val overdue = if (count < 1) 24 else 48
            // The choice uses count from before the increment, so only the very first posting gets
            // 24; 24 * 3600 * 1000L = 86,400,000 ms and 48 gives 172,800,000 ms.
            RewardDialog.show(context, overdue * 3600 * 1000L)
        }
    }

}
