/*
 * Posts one reminder notification: it returns at once without the POST_NOTIFICATIONS grant,
 * creates the BM_CHANNEL channel on API 26 and above if it is missing, picks a text from a string
 * array by stage and posts it with an intent that opens StartupActivity.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.StartupActivity

/**
 * The reminder that Reminders$ReminderWorker shows: text [stage] of the cycling reminder texts, on
 * NotificationReceiver's channel and id; a tap opens StartupActivity. Nothing without the permission.
 */
object ReminderNotifier {
    @JvmStatic
    fun show(context: Context, stage: Int) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Created only when missing, so the first reminder makes the channel and later ones
            // reuse it.
            if (manager.getNotificationChannel("BM_CHANNEL") == null) manager.createNotificationChannel(
                NotificationChannel("BM_CHANNEL", context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH))
        }
        val texts = context.resources.getStringArray(R.array.notification_reminders)
        val open = PendingIntent.getActivity(context, 0, Intent(context, StartupActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // floorMod keeps the index in range for any stage, negative too: with 5 texts, stage 7
        // gives 2 and stage -1 gives 4.
        val notification = NotificationCompat.Builder(context, "BM_CHANNEL")
            .setSmallIcon(R.drawable.stat_notify)
            .setContentTitle(context.getString(R.string.notification_lost_title))
            .setContentText(texts[Math.floorMod(stage, texts.size)])
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
            .build()
        // The fixed id 101 makes each new reminder replace one still showing.
        NotificationManagerCompat.from(context).notify(101, notification)
    }
}
