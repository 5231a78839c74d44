package net

import android.content.Context
import device.DeviceUtils

/** Online check used by the tutorial popup (the app's one check is DeviceUtils). */
object Connectivity {
    @JvmStatic
    fun isOnline(context: Context): Boolean = DeviceUtils.isOnline(context)
}
