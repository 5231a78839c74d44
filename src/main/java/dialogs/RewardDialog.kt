package dialogs

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.ext.NotificationReceiver

/** The premium offer and the reminder planner. */
object RewardDialog {
    /**
     * Opens the premium screen, where ads can be removed and locked content unlocked. [fromUser] tells
     * whether the user asked for it (true) or the app offers it on its own (false); both open the same screen.
     */
    @JvmStatic
    fun show(context: Context, @Suppress("UNUSED_PARAMETER") fromUser: Boolean) {
        val intent = Intent(context, PremiumActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Plans the next reminder: NotificationReceiver runs [delayMs] from now. Request code 0 and the same
     * receiver intent as the cancel in StartupActivity, so a new plan replaces the pending one.
     */
    @JvmStatic
    fun show(context: Context, delayMs: Long) {
        val intent = Intent(context, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent)
    }
}
