package androidx.datastore.preferences.protobuf

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.pack.FontUtils
import app.pack.SecurityConfig
import app.server.ApiHolder
import com.calnebex.ralnovik.RalnoVik
import com.calnebex.ralnovik.ext.MidiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import helpers.asCoroutineBlock
import helpers.launchAfter
import helpers.launchEvery
import model.BillingManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The app's process-wide helpers, under the name its callers use (it is the app's own class, not part of
 * DataStore): premium state, the billing and server holders, the app context and font, and coroutine launchers
 * for screens. A block is a suspend lambda or a Java coroutine class (both are suspend functions at run time),
 * or a plain function.
 */
object w0_2 {
    /** The app state that the screens ask about: premium and the billing manager. */
    object AppCore {
        val billing: BillingManager get() = BillingManager.instance

        fun isPremium(): Boolean = billing.isPremium()

        fun g(): Boolean = isPremium()

        /**
         * A paid pack hands in its MIDI file (its store product): registering the product with billing loads
         * its price and purchase state.
         */
        fun preloadSoundBank(midi: Any?) {
            // While the manager is still being made (it reads the catalogue, which may be registering packs
            // on another thread) the pack is left to it: asking for it here would deadlock the two inits.
            if (midi is MidiFile && BillingManager.isCreated()) billing.add(midi.pack.billing().purchase)
        }

        fun a(midi: Any?) = preloadSoundBank(midi)
    }

    private var apiHolder: ApiHolder? = null

    /** Premium (ad-free) state. */
    @JvmStatic
    fun q(): Boolean = AppCore.isPremium()

    @JvmStatic
    fun i(): AppCore = AppCore

    /** The server session, made on first use. */
    @JvmStatic
    @Synchronized
    fun n(): ApiHolder = apiHolder ?: ApiHolder(RalnoVik.appContext).also { apiHolder = it }

    @JvmStatic
    fun h(): Context = RalnoVik.appContext

    /** The app font. */
    @JvmStatic
    fun g(assets: AssetManager): Typeface? = FontUtils.loadTypeface(assets, "fonts/app-font.ttf")

    /** Shows [positionMs] as m:ss. */
    @JvmStatic
    fun x(view: TextView, positionMs: Int) {
        val seconds = positionMs / 1000
        view.text = String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    /** Loads the native engine library, retrying up to [tries] times (the application class's static init). */
    @JvmStatic
    fun s(tries: Int) = SecurityConfig.loadNativeLib(tries)

    private fun Any.scope(): CoroutineScope = when (this) {
        is LifecycleOwner -> lifecycleScope
        else -> this as CoroutineScope
    }

    /** Launches [block] in [owner]'s scope (a screen, cancelled when it is destroyed). */
    @JvmStatic
    @JvmOverloads
    fun v(owner: Any, context: CoroutineContext = EmptyCoroutineContext, block: Any): Job =
        owner.scope().launch(context, block = block.asCoroutineBlock())

    @JvmStatic
    fun v(owner: Any, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        owner.scope().launch(context, block = block)

    /** Runs [block] every [periodMs] after [initialDelayMs], until the job is cancelled. */
    @JvmStatic
    fun w(owner: Any, block: Any, context: CoroutineContext, initialDelayMs: Long, periodMs: Long): Job =
        owner.scope().launchEvery(context, initialDelayMs, periodMs, block)

    /** Runs [block] once after [delayMs]. */
    @JvmStatic
    fun d(owner: Any, block: Any, delayMs: Long): Job =
        owner.scope().launchAfter(delayMs, block)
}
