package helpers

import android.view.View
import androidx.core.view.doOnLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Coroutines tied to a view: each runs on the main thread (unless a dispatcher is given) and is cancelled
 * when the view is detached from its window. A block is a suspend lambda (`suspend CoroutineScope.() -> Unit`,
 * which a Java coroutine class also is at run time) or a plain function / Runnable.
 */
object CoroutineHelper {
    private val scope = MainScope()

    private fun Job.cancelOnDetach(view: View): Job {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                cancel()
            }
        }
        view.addOnAttachStateChangeListener(listener)
        invokeOnCompletion { view.post { view.removeOnAttachStateChangeListener(listener) } }
        return this
    }

    @JvmStatic
    @JvmOverloads
    fun launch(view: View, context: CoroutineContext = Dispatchers.Main, block: Any): Job =
        scope.launch(context, block = block.asCoroutineBlock()).cancelOnDetach(view)

    @JvmStatic
    fun launch(view: View, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(context, block = block).cancelOnDetach(view)

    @JvmStatic
    fun launch(view: View, block: suspend CoroutineScope.() -> Unit): Job = launch(view, Dispatchers.Main, block)

    @JvmStatic
    fun launchDelayed(view: View, block: Any, delayMs: Long): Job =
        scope.launchAfter(delayMs, block).cancelOnDetach(view)

    @JvmStatic
    fun runDelayed(view: View, block: Any, delayMs: Long): Job = launchDelayed(view, block, delayMs)

    /** Runs [block] every [periodMs] after [initialDelayMs] until cancelled or the view is detached. */
    @JvmStatic
    fun launchRepeating(view: View, block: Any, context: CoroutineContext, initialDelayMs: Long, periodMs: Long): Job =
        scope.launchEvery(context, initialDelayMs, periodMs, block).cancelOnDetach(view)

    /** Runs [block] with the view once it is laid out (at once if it already is). */
    @JvmStatic
    fun <V : View> whenLaidOut(view: V, block: (View) -> Unit) {
        view.doOnLayout(block)
    }

    /** Runs [block] now and cancels its job when the view is detached. */
    @JvmStatic
    fun attachCoroutine(view: View, block: Any): Job = launch(view, Dispatchers.Main, block)

    /** An enum's constants as a list (what Kotlin's generated `entries` gives). */
    @JvmStatic
    fun <E : Enum<E>> entriesOf(values: Array<E>): List<E> = values.toList()

    @JvmStatic
    fun <T> listOf(item: T): List<T> = kotlin.collections.listOf(item)

    @JvmStatic
    fun <T> wrapInList(item: T): List<T> = kotlin.collections.listOf(item)
}

/**
 * A block as the app hands it to a launcher: a suspend lambda (`suspend CoroutineScope.() -> Unit`, which a Java
 * coroutine class also is at run time), a Function0 or a Runnable.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any.asCoroutineBlock(): suspend CoroutineScope.() -> Unit = when (this) {
    is Runnable -> ({ run() })
    is Function0<*> -> ({ invoke() })
    else -> this as suspend CoroutineScope.() -> Unit
}

/** Runs [block] once after [delayMs]. */
internal fun CoroutineScope.launchAfter(delayMs: Long, block: Any): Job = launch {
    delay(delayMs)
    block.asCoroutineBlock()(this)
}

/** Runs [block] every [periodMs] after [initialDelayMs], until the job is cancelled. */
internal fun CoroutineScope.launchEvery(context: CoroutineContext, initialDelayMs: Long, periodMs: Long, block: Any): Job =
    launch(context) {
        delay(initialDelayMs)
        while (isActive) {
            block.asCoroutineBlock()(this)
            delay(periodMs)
        }
    }
