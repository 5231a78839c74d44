/*
 * Packs up to four untyped argument slots and an integer kind into one Runnable, so one class can
 * carry many different deferred calls to whatever thread or executor runs it. Most secondary
 * constructors fix a kind and store their parameters in a set slot order. run() switches on that
 * kind, casts the slots back to the types that branch expects, and either calls a static helper or
 * does the work inline. Kinds 0, 1, 4, 22 and the default branch hold the inline logic. The slot
 * order a constructor uses must match the casts in its branch, or run() fails with a cast
 * exception.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinAdViewDisplayErrorCode
import com.applovin.adview.AppLovinAdViewEventListener
import com.applovin.adview.AppLovinFullscreenAdViewObserver
import com.applovin.impl.a1_2
import com.applovin.impl.g0_2
import com.applovin.impl.h2_2
import com.applovin.impl.l2_2
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.sdk.EventServiceImpl
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.impl.y1_2
import com.applovin.impl.z1_2
import com.applovin.sdk.AppLovinAd
import com.facebook.internal.A_2
import com.facebook.o_2
import com.google.android.ump.FormError
import com.ironsource.M2_2
import com.ironsource.Wd
import com.ironsource.Yd
import com.ironsource.adapters.ironsource.nativeAd.IronSourceNativeAdAdapter
import com.ironsource.ee
import com.ironsource.k3
import com.ironsource.mediationsdk.ads.nativead.AdapterNativeAdData
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.interfaces.NativeAdSmashListener
import com.ironsource.mediationsdk.adunit.adapter.internal.nativead.AdapterNativeAdViewBinder
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.ra
import com.yandex.div.core.images.DivImageDownloadCallback
import com.yandex.mobile.ads.impl.a20

import io.appmetrica.analytics.impl.A0_2
import io.appmetrica.analytics.impl.G0_2
import io.appmetrica.analytics.plugins.PluginErrorDetails

import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.logging.Logger

import kotlin.jvm.internal.y_2

import org.json.JSONObject

import app.core2.AppUtils
import app.reflect.BillingReflector
import app.reflect.ProductType
import app.reflect.ProxyInvocationHandler
import app.reflect.SubscriptionReflector
import app.holder.RequestHolder
import app.cache.CacheStore
import app.guard.CrashGuard
import app.scheduling.TaskScheduler
import app.upload.EventUploader
import app.event.SendRequest
import app.event.EventData
import app.callback.ResultCallback
import app.backend.TransportBackend
import app.transport.BackendFactory
import app.execution.Executor
import app.tasks.UploadTask
import app.ml.MlModel
import app.ml.ModelType

class DispatchTask(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val fourthArg: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Kind 5 stores value in secondArg, adView in thirdArg and activity in fourthArg. Branch 5
     * passes them to a1_2.b in the order owner, adView, activity, value.
     */
    constructor(owner: a1_2?, adView: com.applovin.impl.adview.a_2?, activity: Activity?, value: String?) :
        this(owner, value, adView, activity, 5)

    /**
     * Kind 7 puts first and second in slots two and three and callback in slot four. Branch 7
     * passes them as owner, callback, first, second.
     */
    constructor(owner: com.applovin.impl.i_2?, callback: com.applovin.impl.i_2.b_2?, first: String?, second: String?) :
        this(owner, first, second, callback, 7)

    /**
     * Kind 15 stores json first and owner third. Branch 15 passes them back as owner, value,
     * listener, json.
     */
    constructor(owner: z1_2?, value: String?, listener: y1_2?, json: JSONObject?) :
        this(json, value, owner, listener, 15)

    /**
     * Kind 2 stores json first and adapter third. Branch 2 passes them as adapter, json, listener,
     * value.
     */
    constructor(adapter: IronSourceNativeAdAdapter?, json: JSONObject?, listener: NativeAdSmashListener?, value: String?) :
        this(json, value, adapter, listener, 2)

    /**
     * Kind 14 puts sdk in firstArg and value in secondArg. Branch 14 passes value first, then sdk.
     */
    constructor(value: String?, sdk: com.applovin.impl.sdk.k?, imageView: ImageView?, uri: Uri?) :
        this(sdk, value, imageView, uri, 14)

    /**
     * The caller supplies kind here. Branch 18 casts fourthArg to DivImageDownloadCallback and
     * branch 19 casts it to ImageView, so target must match the kind chosen.
     */
    constructor(ref: y_2?, loader: a20?, value: String?, target: Any?, kind: Int) :
        this(ref, value, loader, target, kind)

    /**
     * Kind 0 stores pathId in thirdArg and config in fourthArg, the reverse of the parameter
     * order. Branch 0 reads them back the same way.
     */
    constructor(json: JSONObject?, buttonText: String?, config: PredictionConfig?, pathId: String?) :
        this(json, buttonText, pathId, config, 0)

    /**
     * The Map, List and ArrayList casts below are unchecked under erasure, so an element of the
     * wrong type fails only when it is used, not at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds 0 to 22 have their own branches. Any other value, such as 23 or -1, falls to the
        // else branch, which expects a SubscriptionReflector in firstArg.
        when (kind) {
            0 -> {
                val json = firstArg as JSONObject
                val buttonVal = secondArg as String
                val config = fourthArg as PredictionConfig
                val pathId = thirdArg as String
                // The whole prediction is skipped when CrashGuard reports PredictionConfig as
                // disabled.
                if (!CrashGuard.isDisabled(PredictionConfig::class.java)) {
                    try {
                        try {
                            // The name is lowercased once and reused for both feature extraction
                            // and text building, so both inputs see the same string.
                            val appName = A_2.t(o_2.a()).lowercase(Locale.getDefault())
                            val input = PredictionEngine.extractFeatures(appName, json)
                            val text = PredictionEngine.buildText(buttonVal, config.label, appName)
                            // When extraction yields null, no prediction runs and nothing is
                            // logged.
                            if (input != null) {
                                // The model gets a batch of one, a single feature array and a
                                // single text, which is why only result[0] is read.
                                val result = MlModel.predict(ModelType.MTML_APP_EVENT_PREDICTION, arrayOf(input), arrayOf(text))
                                if (result != null) {
                                    val prediction = result[0]
                                    PredictionLogger.logPrediction(pathId, prediction)
                                    // Every prediction, including "other", is logged against
                                    // pathId. Only a label other than "other" is recorded with the
                                    // button text and features.
                                    if (prediction != "other") {
                                        PredictionEngine.recordPrediction(prediction, buttonVal, input)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // a failed prediction is ignored
                        }
                    } catch (t: Throwable) {
                        // The inner catch takes every Exception, so only other throwables, such as
                        // Errors, reach this handler.
                        CrashGuard.handleError(PredictionConfig::class.java, t)
                    }
                }
            }
            // Kind 1 writes what the holder carries for key into its cache store, one step per
            // kind of data.
            1 -> {
                val holder = firstArg as RequestHolder
                val key = secondArg as String
                val map = thirdArg as Map<String, String>
                val list = fourthArg as List<Nothing>
                val cacheStore = holder.cacheStore as CacheStore
                val valueRef = holder.valueRef as AtomicMarkableReference<*>
                // The value is written only when the marked reference holds a non-null String; the
                // mark bit is not read.
                if ((valueRef.reference as String?) != null) {
                    cacheStore.writeValue(key, valueRef.reference as String?)
                }
                // An empty map or list skips its write, so nothing is written for an empty
                // collection.
                if (!map.isEmpty()) {
                    cacheStore.writeEntries(key, map, false)
                }
                if (!list.isEmpty()) {
                    cacheStore.writeItems(key, list)
                }
            }
            2 -> IronSourceNativeAdAdapter.a(
                thirdArg as IronSourceNativeAdAdapter,
                firstArg as JSONObject,
                fourthArg as NativeAdSmashListener,
                secondArg as String
            )
            // Kind 3 has no dedicated constructor. The primary constructor must be given the slots
            // in the same order as the call's parameters.
            3 -> LevelPlayNativeAd.b(
                firstArg as LevelPlayNativeAd,
                secondArg as AdapterNativeAdData,
                thirdArg as AdapterNativeAdViewBinder,
                fourthArg as AdInfo
            )
            4 -> {
                val uploader = firstArg as EventUploader
                val request = secondArg as SendRequest
                val transport = request.transportName
                val callback = thirdArg as ResultCallback
                val eventData = fourthArg as EventData
                val logger: Logger = EventUploader.logger
                try {
                    // The backend is looked up by the request's transport name. An unregistered
                    // name is logged and reported to the callback as an IllegalArgumentException
                    // rather than thrown.
                    val transportBackend: TransportBackend? = uploader.backends.get(transport)
                    if (transportBackend == null) {
                        val errorMsg = "Transport backend '" + transport + "' is not registered"
                        logger.warning(errorMsg)
                        callback.onResult(IllegalArgumentException(errorMsg))
                    } else {
                        // The backend is cast to BackendFactory to prepare the event. The prepared
                        // result goes into an UploadTask of kind 3, which is queued on the
                        // scheduler.
                        val prepared = (transportBackend as BackendFactory).prepare(eventData)
                        val scheduler: TaskScheduler = uploader.scheduler
                        val task = UploadTask(uploader, request, prepared, 3)
                        (scheduler as Executor).execute(task)
                        // A null result here means the upload was queued, not that it finished.
                        callback.onResult(null)
                    }
                } catch (th: Exception) {
                    // Exceptions from the lookup, the casts, prepare or execute are logged with
                    // their message and passed to the callback instead of leaving run().
                    logger.warning("Error scheduling event " + th.message)
                    callback.onResult(th)
                }
            }
            5 -> a1_2.b(
                firstArg as a1_2,
                thirdArg as com.applovin.impl.adview.a_2,
                fourthArg as Activity,
                secondArg as String
            )
            // Kind 6 has no dedicated constructor. The group in secondArg is passed last, after
            // the activity and observer.
            6 -> {
                val owner = firstArg as h2_2
                val group = secondArg as ViewGroup
                h2_2.e(owner, thirdArg as Activity, fourthArg as AppLovinFullscreenAdViewObserver, group)
            }
            7 -> com.applovin.impl.i_2.a(
                firstArg as com.applovin.impl.i_2,
                fourthArg as com.applovin.impl.i_2.b_2,
                secondArg as String,
                thirdArg as String
            )
            // Kind 8 passes its slots in stored order.
            8 -> l2_2.r(
                firstArg as AppLovinAdViewEventListener,
                secondArg as AppLovinAd,
                thirdArg as AppLovinAdView,
                fourthArg as AppLovinAdViewDisplayErrorCode
            )
            // Kinds 9 and 10 both go to MaxFullscreenAdImpl, but they expect different types in
            // slots two to four, so the kind decides which helper the slots fit.
            9 -> MaxFullscreenAdImpl.g(
                firstArg as MaxFullscreenAdImpl,
                secondArg as Activity,
                thirdArg as Context,
                fourthArg as com.applovin.impl.h_2
            )
            10 -> MaxFullscreenAdImpl.d(
                firstArg as MaxFullscreenAdImpl,
                secondArg as String,
                thirdArg as String,
                fourthArg as Activity
            )
            // Kind 11 stores manager and error in the first two slots, but they are passed last.
            11 -> {
                val manager = firstArg as com.applovin.impl.privacy.cmp.a_2
                val error = secondArg as FormError
                com.applovin.impl.privacy.cmp.a_2.g(
                    thirdArg as g0_2,
                    fourthArg as com.applovin.impl.privacy.cmp.a_2.a_3,
                    manager,
                    error
                )
            }
            // Kind 12 passes its slots in stored order, with two String maps as the last
            // arguments.
            12 -> EventServiceImpl.b(
                firstArg as EventServiceImpl,
                secondArg as String,
                thirdArg as Map<String, String>,
                fourthArg as Map<String, String>
            )
            // Kind 13 expects a File in secondArg and two nested helper types after it.
            13 -> com.applovin.impl.sdk.c_2.b(
                firstArg as com.applovin.impl.sdk.c_2,
                secondArg as File,
                thirdArg as com.applovin.impl.sdk.c_2.c_3,
                fourthArg as com.applovin.impl.sdk.c_2.a_2
            )
            14 -> ImageViewUtils.e(
                secondArg as String,
                firstArg as com.applovin.impl.sdk.k,
                thirdArg as ImageView,
                fourthArg as Uri
            )
            15 -> z1_2.a(thirdArg as z1_2, secondArg as String, fourthArg as y1_2, firstArg as JSONObject)
            // Kind 16 takes two Context slots, secondArg and fourthArg, which may be the same
            // object.
            16 -> ee.i(firstArg as Wd, secondArg as Context, thirdArg as Yd, fourthArg as Context)
            // fourthArg must hold a boxed Long. An Int stored there, such as 5 instead of 5L,
            // fails this cast.
            17 -> ra.b(firstArg as ra, secondArg as M2_2, thirdArg as k3, fourthArg as Long)
            // Kinds 18 and 19 share the y_2 constructor's slot layout and differ only in the type
            // of fourthArg.
            18 -> a20.f(firstArg as y_2, thirdArg as a20, secondArg as String, fourthArg as DivImageDownloadCallback)
            19 -> a20.e(firstArg as y_2, thirdArg as a20, secondArg as String, fourthArg as ImageView)
            // Kinds 20 and 21 pass their slots in stored order; kind 21 expects PluginErrorDetails
            // last.
            20 -> A0_2.a(firstArg as A0_2, secondArg as String, thirdArg as String, fourthArg as String)
            21 -> G0_2.a(firstArg as G0_2, secondArg as String, thirdArg as String, fourthArg as PluginErrorDetails)
            22 -> {
                val reflector = firstArg as BillingReflector
                val listener = secondArg as Runnable
                val productType = thirdArg as ProductType
                val skuDetails = fourthArg as ArrayList<String>
                // The reflective call runs only when CrashGuard has not disabled BillingReflector.
                if (!CrashGuard.isDisabled(BillingReflector::class.java)) {
                    try {
                        // The proxy implements the reflector's interface through a handler in mode
                        // 0 that holds the listener directly. The else branch uses mode 1 and
                        // wraps the listener in a one-element array.
                        val proxyClass = reflector.proxyInterface
                        // dynamic proxy implementing the listener interface
                        val proxy = Proxy.newProxyInstance(
                            proxyClass.classLoader,
                            arrayOf<Class<*>>(proxyClass),
                            ProxyInvocationHandler(reflector, listener, 0)
                        )
                        // The call's argument is built from the product type and the SKU list.
                        val argument = reflector.argBuilder.build(productType, skuDetails)
                        val targetClass = reflector.targetClass
                        val method: Method = reflector.method
                        var target: Any? = null
                        // target stays null when this reflector is disabled or when reading it
                        // throws. The invocation below still proceeds in both cases.
                        if (!CrashGuard.isDisabled(reflector)) {
                            try {
                                target = reflector.target
                            } catch (t: Throwable) {
                                CrashGuard.handleError(reflector, t)
                            }
                        }
                        // The method, its class, the target, the built argument and the proxy all
                        // go to AppUtils.invokeMethod together.
                        AppUtils.invokeMethod(method, targetClass, target, argument, proxy)
                    } catch (t: Throwable) {
                        // Failures from proxy creation, argument building or the invocation are
                        // reported under the class, apart from the per-instance report above.
                        CrashGuard.handleError(BillingReflector::class.java, t)
                    }
                }
            }
            else -> {
                val reflector = firstArg as SubscriptionReflector
                val listener = secondArg as Runnable
                val productType = thirdArg as ProductType
                val skuDetails = fourthArg as ArrayList<String>
                if (!CrashGuard.isDisabled(SubscriptionReflector::class.java)) {
                    try {
                        val proxyClass = reflector.proxyInterface
                        // dynamic proxy implementing the listener interface
                        val proxy = Proxy.newProxyInstance(
                            proxyClass.classLoader,
                            arrayOf<Class<*>>(proxyClass),
                            ProxyInvocationHandler(reflector, arrayOf<Any?>(listener), 1)
                        )
                        // Unlike branch 22, the argument may be absent. When buildSubscription
                        // returns null, the proxy is created but no call is made.
                        val subscription = reflector.buildSubscription(productType, skuDetails)
                        if (subscription != null) {
                            val targetClass = reflector.targetClass
                            val method: Method = reflector.method
                            var target: Any? = null
                            if (!CrashGuard.isDisabled(reflector)) {
                                try {
                                    target = reflector.target
                                } catch (t: Throwable) {
                                    CrashGuard.handleError(reflector, t)
                                }
                            }
                            AppUtils.invokeMethod(method, targetClass, target, subscription, proxy)
                        }
                    } catch (t: Throwable) {
                        // Any throwable from this branch is reported under SubscriptionReflector's
                        // class, not the instance.
                        CrashGuard.handleError(SubscriptionReflector::class.java, t)
                    }
                }
            }
        }
    }
}
