/*
 * Loads the packs, then their samples; a null context throws before loading.
 */
package app.ui

import android.content.Context
import app.billing.PackCatalog

internal suspend fun PackInitCoroutine(context: Context?) {
    PackCatalog.loadPacks(context!!)
    PackCatalog.initSamples(context)
}
