package device

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast

/** Device helpers: connectivity, links, the ad route, small view animations. */
object DeviceUtils {
    /** True when the active network has internet capability. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmStatic
    fun isOnline(context: Context): Boolean = isNetworkAvailable(context)

    @JvmStatic
    fun isConnected(context: Context): Boolean = isNetworkAvailable(context)

    @JvmStatic
    fun isAvailable(context: Context): Boolean = isNetworkAvailable(context)

    /**
     * The ad route: Yandex where Google Play services are not installed (devices sold without them),
     * AdMob otherwise.
     */
    @JvmStatic
    fun isYandexTarget(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        false
    } catch (e: Exception) {
        true
    }

    @JvmStatic
    fun checkYandexAvailable(context: Context): Boolean = isYandexTarget(context)

    /** Opens [url] in the app that handles it; a toast when none does. */
    @JvmStatic
    fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(context, url, Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun getDeviceName(context: Context): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, true)) Build.MODEL else "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Scales [view] up and back once, after [delayMs]. */
    @JvmStatic
    fun pulse(view: View, durationMs: Long, delayMs: Long) {
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.15f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.15f, 1f)
            )
            duration = durationMs
            startDelay = delayMs
            start()
        }
    }

    /** Fades [view] out and back in, after [delayMs]. */
    @JvmStatic
    fun fade(view: View, durationMs: Long, delayMs: Long) {
        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f).apply {
            duration = durationMs
            startDelay = delayMs
            start()
        }
    }
}
