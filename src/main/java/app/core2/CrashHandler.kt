package app.core2

import android.content.Intent
import android.os.Process
import com.calnebex.ralnovik.RalnoVik
import com.calnebex.ralnovik.activities.StartupActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Handles a crash on any thread: reports it, then restarts the app at its startup screen with the "crash"
 * extra (the screen then tells the user) and ends this process.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
        val context = RalnoVik.appContext
        context.startActivity(
            Intent(context, StartupActivity::class.java)
                .putExtra("crash", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        Process.killProcess(Process.myPid())
    }
}
