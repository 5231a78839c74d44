package app.tasks

import android.content.Context
import android.content.Intent
import android.content.IntentSender

import app.billing.AppPrefs
import app.billing.AppUtils
import app.billing.IntPref
import app.billing.StringSetPref
import com.calnebex.ralnovik.RalnoVik

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacer
import com.ironsource.i6_2
import com.ironsource.z_2

import e.m_2
import g.e_2
import g.i_2
import h.a_2
*/

/**
 * Runs one of several actions chosen by kind. Any kind other than 6 takes the IntPref branch.
 * How target, index and arg are read depends on the kind, and a mismatched type throws
 * ClassCastException.
 */
class IntRunnable(
    val target: Any?,
    val index: Int,
    val arg: Any?,
    val kind: Int
) : Runnable {

    /**
     * Takes arg before index, so both argument orders fill the same fields.
     */
    constructor(target: Any?, arg: Any?, index: Int, kind: Int) : this(target, index, arg, kind)

    /** IntPref write: stores value under the pref's key in the app preferences. */
    constructor(value: Int, kind: Int, pref: IntPref) : this(pref, value, null, kind)

    override fun run() {
        when (kind) {

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
            // --- ResultRelay ---
            0 -> (target as ResultRelay).receiver.onResult(index, arg)

            // --- MaxAdPlacer (AppLovin) ---
            1 -> MaxAdPlacer.b(target as MaxAdPlacer, index, arg as Collection<Int>)

            // --- i6_2 (IronSource) ---
            2 -> i6_2.I(target as i6_2, index, arg as String)

            // --- z_2 (IronSource) ---
            3 -> z_2.g(target as z_2, index, arg as String)

            // --- m_2 (Activity Result API) ---
            4 -> {
                val contractTaskQueue: i_2 = target as m_2
                val resultValue = (arg as a_2).b
                // If index has no entry in a, the result is dropped.
                val path = contractTaskQueue.a[index] as String?
                if (path != null) {
                    val eVar = contractTaskQueue.e[path] as e_2?
                    val callback = eVar?.a
                    if (callback == null) {
                        // No callback registered yet: keep the result until one is.
                        contractTaskQueue.g_3.remove(path)
                        contractTaskQueue.f[path] = resultValue
                    } else {
                        // The callback runs only when path is removed from d. A path missing from
                        // d delivers nothing.
                        if (contractTaskQueue.d.remove(path)) {
                            callback.onActivityResult(resultValue)
                        }
                    }
                }
            }

            // --- m_2 (Activity Result API) - error case ---
            5 -> {
                val contractTaskQueue: i_2 = target as m_2
                val exception = arg as IntentSender.SendIntentException
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        exception
                    )
                // Result code 0 goes back together with the intent carrying the
                // SendIntentException.
                contractTaskQueue.a(index, 0, intent)
            }

*/
            // --- StringSetPref ---
            6 -> {
                val unlockedTracks: StringSetPref = AppPrefs.trackUnlocked
                // The stored element is the encrypted "arg_index". For example, arg "track" with
                // index 3 encrypts "track_3".
                val element: String = AppUtils.encrypt(target as Context, "${arg as String}_${index}")
                unlockedTracks.addItem(element)
            }

            // --- IntPref ---
            else -> {
                val pref = target as app.billing.IntPref
                val context = arg as Context? ?: RalnoVik.appContext

                val prefs = AppPrefs.getPreferences(context).edit()
                // index is stored as the value under the pref's key. apply() writes in the
                // background.
                prefs.putInt(pref.key, index)
                prefs.apply()
            }
        }
    }
}
