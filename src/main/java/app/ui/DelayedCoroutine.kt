/*
 * Suspending wrapper that asks PackCatalog to initialize its samples for the menu activity.
 */
package app.ui

import app.billing.PackCatalog
import com.calnebex.ralnovik.activities.MenuActivity

internal suspend fun DelayedCoroutine(activity: MenuActivity) {
    PackCatalog.initSamples(activity)
}
