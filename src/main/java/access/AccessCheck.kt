package access

import android.content.Context
import android.content.pm.PackageManager

/** Access to the effects that need an API key: granted only when the app's manifest carries one. */
object AccessCheck {
    @JvmStatic
    fun isGranted(context: Context): Boolean =
        !context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("api_key").isNullOrEmpty()
}
