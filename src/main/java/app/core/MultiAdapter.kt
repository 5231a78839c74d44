/*
 * Adapts one stored delegate object to many unrelated callback interfaces, forwarding each
 * incoming call to that delegate after casting it to the type the call needs. The roles include
 * menu callbacks, WebView provider factory wrapping, ContentInfo building, Crashlytics breadcrumbs
 * and cached settings, Fragment activity results, ad-cache filling, Task completion bridging and a
 * lock-free state update. The constructor fixes kind, which selects the branch in the methods that
 * serve more than one role (onAdLoaded, p, zza) and decides which delegate the kind-only
 * constructor builds. Every method assumes the delegate already has the type it casts to, so
 * calling a method meant for another kind throws ClassCastException.
 */
package app.core

import B2.B0_2
import B2.F0_2
import B2.Y1_2
import B2.Z1_2
import B2.a0_2
import B3.n_2
import F3.b_2
import H3.g_2
import H3.p_2
import H3.q_2
import K7.j_2
import S.C_2
import S.c_2
import S.f_2
import T.r_2
import T0.x_2
import X3.d_2
import a0.A0_2
import a0.c0_2
import a0.q0_2
import a0.z0_2
import android.content.ClipData
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BadParcelableException
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2
import app.ads.CachedAd
import app.ads.RewardedAdHolder
import app.ads.cache.AdCache
import app.ads.load.AdLoadListener
import app.ads.load.AdRequest
import app.ads.second.SecondaryCachedAd
import b1.h_2
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.common.internal.e_2
import com.google.android.gms.internal.measurement.Z
import com.google.android.gms.internal.measurement.j0_2
import com.google.android.gms.internal.measurement.m0_2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.behavior.SwipeDismissBehavior
import j.y_2
import j0.I_2
import j0.M_2
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.util.LinkedHashSet
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.json.JSONException
import org.json.JSONObject
import p.l_2
import p.o_2
import q.P0_2
import app.coroutines2.k
import w7.g0_2

class MultiAdapter : a0_2, OnCompleteListener<Any?>, b_2, G3.a_2, SuccessContinuation<Any?, Any?>, r_2,
    AdLoadListener, OnUserEarnedRewardListener, c_2, x_2, a0.c_2, e_2, h3.c_2, p.x_2, g.b_2, P0_2 {

    /**
     * Branch selector read by onAdLoaded, p, zza and the kind-only constructor; the secondary
     * constructors set it themselves.
     */
    val kind: Int
    /**
     * Mutable because b replaces it with the breadcrumb handler that onEvent later reads.
     */
    var delegate: Any? = null

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    override fun a(menu: l_2, allMenusAreClosing: Boolean) {
        (delegate as y_2).q(menu)
    }

    /**
     * Installing the handler here is what lets onEvent record breadcrumbs; until then onEvent
     * finds either the constructor's delegate or null.
     */
    override fun b(handler: q_2) {
        delegate = handler
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null)
        }
    }

    override fun build(): f_2 {
        return f_2(x4.c_2((delegate as ContentInfo.Builder).build()))
    }

    override fun c(exception: a0.b_2): Any? {
        return (delegate as h7.l_2).invoke(exception)
    }

    override fun createWebView(view: WebView): WebViewProviderBoundaryInterface {
        return e8.a_2.c(
            WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(view)
        ) as WebViewProviderBoundaryInterface
    }

    override fun d(uri: Uri) {
        K.f_2.z(delegate as ContentInfo.Builder, uri)
    }

    override fun e(menu: l_2, item: MenuItem) {
        (delegate as p.f_2).g.removeCallbacksAndMessages(menu)
    }

    override fun f(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun g(flags: Int) {
        K.f_2.y(delegate as ContentInfo.Builder, flags)
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return e8.a_2.c(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return e8.a_2.c(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface
    }

    override fun h(name: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<String, List<String>>?) {
        (delegate as Y1_2).z(name, status, error, body, headers)
    }

    /**
     * Finds the menu's entry in owner.i, then schedules F0_2 to run 200 ms later with the
     * following entry. With three entries and the menu at index 1, nextInfo is entry 2. With the
     * menu at index 2, nextInfo is null. A menu that is not in the list schedules nothing.
     */
    override fun i(menu: l_2, item: o_2) {
        val owner = delegate as p.f_2
        val handler = owner.g
        // A null token clears every pending callback on this handler, so at most one delayed step
        // from this path is queued at a time.
        handler.removeCallbacksAndMessages(null)
        val infos = owner.i
        val size = infos.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (infos[index] as p.e_2).b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val nextInfo: p.e_2? = if (index < infos.size) infos[index] as p.e_2 else null
        // Posting with the menu as the token is what lets e cancel this runnable by menu.
        handler.postAtTime(F0_2(this, nextInfo, item, menu, 10), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun j(menu: l_2): Boolean {
        val callback = (delegate as y_2).m.callback
        if (callback != null) {
            callback.onMenuOpened(108, menu)
        }
        // Always reports the menu as opened, whether or not a window callback exists.
        return true
    }

    fun encode(value: Any?): String {
        val writer = StringWriter()
        try {
            val config = delegate as d_2
            // The four config fields are passed straight into the X3.e_2 writer. h writes the
            // value, then j and the flush must run before the buffer is read, or the output may be
            // incomplete.
            val context = X3.e_2(writer, config.a, config.b, config.c, config.d)
            context.h(value)
            context.j()
            context.b.flush()
        } catch (e: IOException) {
            // Whatever was written before the failure is returned.
        }
        return writer.toString()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getApplicationInfo(flags: Int, packageName: String): ApplicationInfo {
        // PackageManager takes the package name first, so the two parameters are swapped here.
        return (delegate as Context).packageManager.getApplicationInfo(packageName, flags)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getApplicationLabel(packageName: String): CharSequence {
        val context = delegate as Context
        // Looks the package up with flags 0 only to obtain the ApplicationInfo that
        // getApplicationLabel needs.
        return context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0))
    }

    fun currentState(): z0_2 {
        return (delegate as g0_2).value as z0_2
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo(flags: Int, packageName: String): PackageInfo {
        return (delegate as Context).packageManager.getPackageInfo(packageName, flags)
    }

    override fun onActivityResult(result: Any?) {
        val activityResult = result as g.a_2
        val fragmentManager = delegate as M_2
        // Takes the most recently launched request, so results are matched in last-in, first-out
        // order. The record is removed even when its fragment can no longer be found below.
        val launched = fragmentManager.F.pollLast() as I_2?
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val who = launched.b
        val requestCode = launched.c
        // The fragment is found by its stored who key, not by reference, so a result still reaches
        // a fragment recreated under the same key.
        val fragment = fragmentManager.c.h(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            return
        }
        fragment.p(requestCode, activityResult.b, activityResult.c)
    }

    /**
     * Both branches store the holder's ad under the request key. Kind 7 stores it as a CachedAd
     * and every other kind as a SecondaryCachedAd.
     */
    override fun onAdLoaded() {
        when (kind) {
            7 -> {
                val holder = delegate as B0_2
                (holder.d as AdCache).loadedAds.put((holder.c as AdRequest).key, holder.e as CachedAd)
            }

            else -> {
                val holder = delegate as B0_2
                (holder.d as AdCache).loadedAds.put((holder.c as AdRequest).key, holder.e as SecondaryCachedAd)
            }
        }
    }

    /**
     * The exception is checked first, so a failed task always resumes with the wrapped exception.
     * Only a task that was cancelled without an exception goes to k(null), and a successful task
     * resumes with its raw result.
     */
    override fun onComplete(task: Task<Any?>) {
        val continuation = delegate as k
        val exception = task.exception
        if (exception == null) {
            if (task.isCanceled) {
                continuation.k(null)
                return
            }
            continuation.resumeWith(task.result)
            return
        }
        continuation.resumeWith(o1.i_2.I(exception))
    }

    override fun onEvent(name: String, params: Bundle) {
        // With no handler registered through b, events are dropped without logging.
        val handler = delegate as q_2?
        if (handler != null) {
            try {
                // The breadcrumb is the "$A$:" prefix followed by the event JSON from toEventJson.
                val breadcrumb = "\$A\$:" + toEventJson(params, name)
                val core: H3.r_2 = handler.a
                // The timestamp is measured from core.d rather than from the epoch.
                val timestamp = System.currentTimeMillis() - core.d
                core.p.a.a(p_2(core, timestamp, breadcrumb, 0))
                return
            } catch (e: JSONException) {
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null)
                return
            }
        }
    }

    /**
     * The reward amount and type in item are ignored; only the holder's callback is notified.
     */
    override fun onUserEarnedReward(item: RewardItem) {
        (delegate as RewardedAdHolder).rewardCallback.onUserEarnedReward()
    }

    /**
     * Kind 6 dismisses a swiped view, and any other kind moves a ViewPager2 back one page. The
     * return value tells the caller whether the action was handled.
     */
    override fun p(view: View): Boolean {
        var handled = true
        when (kind) {
            6 -> {
                val behavior = delegate as SwipeDismissBehavior<*>
                val canSwipe = behavior.r(view)
                var isRtl = false
                if (canSwipe) {
                    // Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
                    if (view.layoutDirection == 1) {
                        isRtl = true
                    }
                    val direction = behavior.d
                    view.offsetLeftAndRight(
                        if (direction == 0 && isRtl || direction == 1 && !isRtl) -view.width else view.width
                    )
                    view.alpha = 0.0f
                } else {
                    handled = false
                }
                return handled
            }

            else -> {
                val pager = view as ViewPager2
                val provider = delegate as h_2
                // The target page comes from the view that was acted on, but the move is applied
                // to provider.d. From page 3 the target is page 2.
                val previousItem = pager.currentItem - 1
                val viewPager = provider.d as ViewPager2
                // The page change happens only when viewPager.s is set. The method reports true
                // either way.
                if (viewPager.s) {
                    viewPager.f(previousItem, true)
                }
                return true
            }
        }
    }

    fun isCallerInstantApp(): Boolean {
        val context = delegate as Context
        // A caller with the same uid is this app, so the question is answered for the local
        // context by n2.b_2.f.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return n2.b_2.f(context)
        }
        if (l2.c_2.h()) {
            // Otherwise the check is made only when l2.c_2.h() holds. A uid with no package name
            // yields false.
            val nameForUid = context.packageManager.getNameForUid(Binder.getCallingUid())
            if (nameForUid != null) {
                return context.packageManager.isInstantApp(nameForUid)
            }
        }
        return false
    }

    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }
        var stream: FileInputStream? = null
        try {
            val settingsFile = delegate as File
            // A missing file returns null and logs at verbose level only. This is distinct from a
            // read failure, which logs an error.
            if (!settingsFile.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
            stream = FileInputStream(settingsFile)
            return JSONObject(g_2.k(stream))
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
            return null
        } finally {
            // Runs on every path, including the early return where stream is still null.
            g_2.b(stream, "Error while closing settings cache file.")
        }
    }

    fun registerOnEventListener(listener: x3.b_2) {
        val sdk = delegate as m0_2
        val listeners = sdk.c
        // The duplicate check and the add run under the same lock, so two concurrent calls cannot
        // both register one listener. The return inside the block leaves the whole method.
        // Listeners are compared with equals on each Pair's first element.
        val wrapper = synchronized(listeners) {
            for (index in 0 until listeners.size) {
                if (listener == (listeners[index] as Pair<*, *>).first) {
                    Log.w("FA", "OnEventListener already registered.")
                    return
                }
            }
            val created = j0_2(listener)
            listeners.add(Pair(listener, created))
            created
        }
        // When sdk.f is set, registration is first tried on the calling thread. The listed
        // exception types fall back to queueing a Z task through sdk.c, while any other exception
        // propagates.
        if (sdk.f != null) {
            try {
                sdk.f.registerOnMeasurementEventListener(wrapper)
                return
            } catch (e: Exception) {
                when (e) {
                    is RemoteException, is BadParcelableException, is IllegalArgumentException,
                    is IllegalStateException, is NetworkOnMainThreadException, is NullPointerException,
                    is SecurityException, is UnsupportedOperationException ->
                        Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")

                    else -> throw e
                }
            }
        }
        // Reached when sdk.f is null or direct registration failed. The wrapper is already in the
        // list either way.
        sdk.c(Z(sdk, wrapper, 4))
    }

    override fun setExtras(bundle: Bundle?) {
        K.f_2.A(delegate as ContentInfo.Builder, bundle)
    }

    override fun then(result: Any?): Task<Any?> {
        val settings = result as P3.b_2?
        val owner = delegate as r2.h_2
        // A null settings result skips sending cached reports. Both paths complete with a
        // null-valued Task.
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return Tasks.forResult<Any?>(null)
        }
        // Order matters: H3.l_2.a runs on the controller before m.m receives e.a, and only then is
        // q completed. trySetResult does not throw if q already has a result.
        val controller = owner.d as H3.l_2
        H3.l_2.a(controller)
        controller.m.m(controller.e.a, null)
        controller.q.trySetResult(null)
        return Tasks.forResult<Any?>(null)
    }

    /**
     * Retry loop that rereads the value each pass and repeats while stateFlow.f(current, next)
     * returns false. A q0_2 or A0_2.b value is always replaced. A d_2 value is replaced only by a
     * state with a larger a: with current a = 5, a new a = 3 keeps the current state and a new a =
     * 7 replaces it. A c0_2 value is always kept, and any other type throws n_2.
     */
    fun updateState(newState: z0_2) {
        val stateFlow = delegate as g0_2
        var current: Any?
        var next: z0_2
        do {
            current = stateFlow.value
            next = current as z0_2
            if (next !is q0_2 && next != A0_2.b) {
                if (next !is a0.d_2) {
                    if (next !is c0_2) {
                        throw n_2()
                    }
                    // In a do-while, continue jumps to the condition, so next still equals current
                    // and the unchanged value is passed to f.
                    continue
                }
                if (newState.a <= next.a) {
                    continue
                }
            }
            next = newState
        } while (!stateFlow.f(current, next))
    }

    override fun zza(): Any? {
        when (kind) {
            23 -> {
                // For kind 23 the delegate is another MultiAdapter, and its own delegate supplies
                // the context that is passed to g3.c_2.
                val context = ((delegate as MultiAdapter).delegate as Z1_2).b
                return g3.c_2(context)
            }

            else -> return (delegate as Z1_2).b
        }
    }

    /**
     * Only kinds 13, 18 and 20 build a delegate here. Any other kind leaves it null until
     * something assigns it.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            13 -> {
                delegate = LinkedHashSet<Any?>()
            }

            18 -> {
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                // From API 28, I.a_2.a creates the handler. Older releases reach the
                // Handler(Looper, Callback, boolean) constructor by reflection and pass true for
                // the boolean.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = I.a_2.a(mainLooper)
                } else {
                    handler = try {
                        Handler::class.java
                            .getDeclaredConstructor(
                                Looper::class.java,
                                Handler.Callback::class.java,
                                Boolean::class.javaPrimitiveType
                            )
                            .newInstance(mainLooper, null, true)
                    } catch (e: InvocationTargetException) {
                        // An exception thrown inside the constructor is unwrapped, rethrowing
                        // RuntimeException and Error unchanged and wrapping any other cause.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    } catch (e: ReflectiveOperationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        // If the constructor cannot be found or accessed, the code falls back to
                        // an ordinary main-looper Handler.
                        Handler(mainLooper)
                    }
                }
                delegate = handler
            }

            20 -> {
                // Starts at A0_2.b, a value that updateState always replaces.
                delegate = w7.a0_2.c(A0_2.b)
            }

            else -> {
            }
        }
    }

    constructor(fileStore: N3.c_2) {
        kind = 11
        // The settings file sits in the directory held by fileStore.c, and readCachedSettings
        // reads this file.
        delegate = File(fileStore.c as File, "com.crashlytics.settings.json")
    }

    constructor(view: View) {
        kind = 16
        // API 30 and later use C_2 with d pointed at the view; older releases use T0.q_2.
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = C_2(view, 20)
            controller.d = view
            delegate = controller
        } else {
            delegate = T0.q_2(view, 20)
        }
    }

    constructor(stream: InputStream) {
        kind = 8
        delegate = j_2(stream, q7.a_2.a)
    }

    constructor(threadFactory: N7.d_2) {
        kind = 12
        // No core threads, no thread limit and a 60-second idle timeout. The SynchronousQueue
        // holds no tasks, so a submission with no idle thread starts a new thread.
        delegate = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory)
    }

    constructor(data: ClipData, source: Int) {
        kind = 15
        delegate = K.f_2.o(data, source)
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun toEventJson(bundle: Bundle, name: String): String {
            val event = JSONObject()
            val parameters = JSONObject()
            for (key in bundle.keySet()) {
                parameters.put(key, bundle.get(key))
            }
            event.put("name", name)
            event.put("parameters", parameters)
            return event.toString()
        }
    }
}
