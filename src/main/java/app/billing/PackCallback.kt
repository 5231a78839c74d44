/*
 * Handles the result of a pack-catalog fetch, with type fixed at construction: 0 means a JSON
 * string, and any other value means a Throwable. A string that parses replaces
 * PackCatalog.packSet, fires its listeners and is saved to PackBase.json. An unparsable string or
 * a failure falls back to PackCatalog.loadPacks, and failures are also sent to Crashlytics.
 */
package app.billing

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileWriter

class PackCallback(
    val context: Context,
    val type: Int
) : (Any?) -> Unit {
    fun onResult(result: Any?) {
        when (type) {
            0 -> {
                result as String

                val loaded = PackCatalog.parseStyles(context, result)
                if (loaded == null) PackCatalog.loadPacks(context) else {
                    // The old set's listener is carried over before the swap, so existing
                    // observers keep getting updates. The JSON is written only after a successful
                    // parse.
                    loaded.adoptListener(PackCatalog.packSet.listener)
                    PackCatalog.packSet = loaded

                    loaded.listener.run()
                    PackCatalog.changeListeners.notify(null)

                    val file = File(context.filesDir, "PackBase.json")
                    FileWriter(file).use {
                        it.write(result)
                    }
                }
            }
            else -> {
                result as Throwable

                FirebaseCrashlytics.getInstance()
                    .recordException(result)

                PackCatalog.loadPacks(context)
            }
        }
    }

    /**
     * Casts the result to match type; a mismatch throws ClassCastException.
     */
    override fun invoke(result: Any?) {
        when (type) {
            0 -> onResult(result as String)
            else -> onResult(result as Throwable)
        }
    }
}
