/*
 * AppEventUtils combines a kind-indexed `get()` that reads a flag through several external holders
 * with fixed or no-op implementations of log-store, stack-trace, scroll, clock, token-name and
 * corruption callbacks. Its companion object holds one shared instance per kind, 0 to 10, plus
 * static helpers for app events: reading persisted events, sending one event through several
 * optional stages, enriching purchase parameters, encoding protocol names, reading the install
 * referrer, scheduling a daily task, building a profile from a Me response, and sending crash
 * reports. Many helpers ask CrashGuard whether a class or object is marked as crashing before
 * touching it. They hand any Throwable to CrashGuard.handleThrowable, so the call yields null or
 * skips that step instead of failing.
 */
package app.analytics

import android.net.Uri
import android.os.Bundle
import android.util.Log
import bytes.Buffer
import callbacks.SdkCallback
import clock.Clock
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.internal.measurement.A3_2
import com.google.android.gms.internal.measurement.B3_2
import com.google.android.gms.internal.measurement.C3_2
import com.google.android.gms.internal.measurement.D3_2
import com.google.android.gms.internal.measurement.N3_2
import com.google.android.gms.internal.measurement.O3_2
import com.google.android.gms.internal.measurement.P3_2
import com.google.android.gms.internal.measurement.W3_2
import com.google.android.gms.internal.measurement.Y3_2
import com.google.android.gms.internal.measurement.d3_2
import com.google.android.gms.internal.measurement.e3_2
import com.google.android.gms.internal.measurement.f3_2
import com.google.android.gms.internal.measurement.j3_2
import com.google.android.gms.internal.measurement.l3_2
import com.google.android.gms.internal.measurement.x4_2
import com.google.android.gms.internal.measurement.y3_2
import com.google.android.gms.internal.measurement.y4_2
import com.google.android.gms.internal.measurement.z3_2
import com.google.android.gms.internal.measurement.z4_2
import com.google.firebase.components.ComponentRegistrar
import container.Component
import container.RuleTask
import corruption.CorruptionException
import corruption.CorruptionHandler
import http.Protocol
import iap.PurchaseLogging
import instrument.InstrumentData
import instrument.ReportFileFilter
import logstore.LogStore
import ondevice.OnDeviceProcessor
import operational.OperationalParams
import paca.PacaProcessor
import privacysandbox.AraTriggers
import privacysandbox.SendEventTask
import referrer.ReferrerStateListener
import reports.ReportCallback
import reports.ReportComparator
import safety.CrashGuard
import scroll.ScrollFeedback
import stacktrace.StackTraceTrimmer
import tasks.ArgsTask
import tasks.IndexedTask
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * kind is fixed at construction and is read only by get(), where it picks the branch.
 */
class AppEventUtils(@JvmField val kind: Int) : FlagSupplier, LogStore, StackTraceTrimmer, ScrollFeedback, Clock,
    SdkCallback, CorruptionHandler, com.facebook.e_2 {

    /**
     * Each branch touches FlagRegistry.flags and a holder object, then yields its last expression.
     * Kinds 0–8 and the else branch return a Boolean cast with `as`, so a value of another type
     * throws ClassCastException.
     */
    override fun get(): Any? = when (kind) {
        0 -> {
            FlagRegistry.flags
            j3_2.c.get()
            l3_2.c.b() as Boolean
        }
        1 -> {
            FlagRegistry.flags
            B3_2.c.b.b as C3_2
            D3_2.b.b() as Boolean
        }
        2 -> {
            FlagRegistry.flags
            B3_2.c.b.b as C3_2
            D3_2.c.b() as Boolean
        }
        3 -> {
            FlagRegistry.flags
            x4_2.c.b.b as y4_2
            z4_2.a.b() as Boolean
        }
        4 -> {
            FlagRegistry.flags
            y3_2.c.b.b as z3_2
            A3_2.b.b() as Boolean
        }
        5 -> {
            FlagRegistry.flags
            W3_2.c.get()
            Y3_2.f.b() as Boolean
        }
        6 -> {
            FlagRegistry.flags
            W3_2.c.get()
            Y3_2.h.b() as Boolean
        }
        7 -> {
            FlagRegistry.flags
            W3_2.c.get()
            Y3_2.e.b() as Boolean
        }
        8 -> {
            FlagRegistry.flags
            d3_2.c.b.b as e3_2
            f3_2.a.b() as Boolean
        }
        // The Long is narrowed with toInt(), which keeps only the low 32 bits; for example,
        // 4294967297 becomes 1.
        9 -> {
            FlagRegistry.flags
            j3_2.c.get()
            (l3_2.n0.b() as Long).toInt()
        }
        else -> {
            // Reached by kind 10 (FLAG_10) and by any other kind value; unlike the numbered
            // branches it does not read FlagRegistry.flags first.
            N3_2.c.b.b as O3_2
            P3_2.a.b() as Boolean
        }
    }

    /**
     * Log-store writes are dropped, and both log getters below return null, so nothing is ever
     * stored or read back.
     */
    override fun writeToLog(timestamp: Long, message: String?) {}
    override fun h(): String = "refresh_access_token"
    override fun e(): String = "ig_refresh_token"

    /**
     * Never recovers: the given CorruptionException is rethrown unchanged, so the declared return
     * value is never produced.
     */
    override fun handleCorruption(exception: CorruptionException): Any? {
        throw exception
    }

    override fun deleteLogFile() {}
    override fun closeLogFile() {}

    override fun getTrimmedStackTrace(elements: Array<StackTraceElement?>): Array<StackTraceElement?> {
        // Traces of up to 1024 frames come back as the very same array, not a copy.
        if (elements.size <= 1024) {
            return elements
        }
        // keep the first and the last 512 frames
        val trimmed = arrayOfNulls<StackTraceElement>(1024)
        System.arraycopy(elements, 0, trimmed, 0, 512)
        // The tail copy starts at size - 512; for 3000 frames the result holds indices 0–511 and
        // 2488–2999, dropping the 1976 frames in between.
        System.arraycopy(elements, elements.size - 512, trimmed, 512, 512)
        return trimmed
    }

    override fun getLogAsString(): String? = null

    /**
     * Wall-clock time, so the value can move backwards if the device clock is changed.
     */
    override fun getCurrentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    override fun getLogAsBytes(): ByteArray? = null

    /**
     * Scroll progress and limit callbacks are ignored.
     */
    override fun onScrollProgress(deviceId: Int, source: Int, axis: Int, delta: Int) {
    }

    override fun onScrollLimit(deviceId: Int, source: Int, axis: Int, isStart: Boolean) {
    }

    /**
     * Copies the registrar's components into a new list in the same order. A component with a null
     * name is added unchanged. A named component is rebuilt with every field kept except the sixth
     * constructor argument, which becomes a RuleTask built from the name and the original.
     */
    fun processRegistrar(registrar: ComponentRegistrar): List<Component<*>> {
        val list = ArrayList<Component<*>>()
        @Suppress("UNCHECKED_CAST")
        for (component in registrar.components as List<Component<*>>) {
            var current = component
            val name = current.name
            if (name != null) {
                // The RuleTask captures the original component, so the rebuilt one still refers to
                // it rather than replacing it outright.
                val injectionParam = RuleTask(1, name, current)
                current = Component(
                    name,
                    current.providedInterfaces,
                    current.dependencies,
                    current.instantiation,
                    current.type,
                    injectionParam,
                    current.publishedEvents
                )
            }
            list.add(current)
        }
        return list
    }

    companion object {

        /**
         * FLAG_n has kind n and selects the matching branch of get(); FLAG_10 falls to the else
         * branch.
         */
        @JvmField val FLAG_0 = AppEventUtils(0)
        @JvmField val FLAG_1 = AppEventUtils(1)
        @JvmField val FLAG_2 = AppEventUtils(2)
        @JvmField val FLAG_3 = AppEventUtils(3)
        @JvmField val FLAG_4 = AppEventUtils(4)
        @JvmField val FLAG_5 = AppEventUtils(5)
        @JvmField val FLAG_6 = AppEventUtils(6)
        @JvmField val FLAG_7 = AppEventUtils(7)
        @JvmField val FLAG_8 = AppEventUtils(8)
        @JvmField val FLAG_9 = AppEventUtils(9)
        @JvmField val FLAG_10 = AppEventUtils(10)

        @JvmStatic
        fun getPersistedEvents(): com.facebook.appevents.j_2? {
            // Reads k.e while holding the lock from k.c(). The result is null if CrashGuard
            // already marks k as crashing, or if the read throws, in which case the Throwable goes
            // to CrashGuard first.
            synchronized(com.facebook.appevents.k.c()) {
                return if (CrashGuard.isObjectCrashing(com.facebook.appevents.k::class.java)) {
                    null
                } else {
                    try {
                        com.facebook.appevents.k.e
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(com.facebook.appevents.k::class.java, e)
                        null
                    }
                }
            }
        }

        @JvmStatic
        fun processEvent(event: com.facebook.appevents.e_2, accessTokenAppId: com.facebook.appevents.b_2) {
            val eventName = event.f
            val isImplicit = event.d
            com.facebook.appevents.k.c
            com.facebook.appevents.h_2.a
            // When h_2 is already marked as crashing, the task is not submitted at all.
            if (!CrashGuard.isObjectCrashing(com.facebook.appevents.h_2::class.java)) {
                try {
                    com.facebook.appevents.h_2.b.execute(ArgsTask(27, accessTokenAppId, event))
                } catch (e: Throwable) {
                    CrashGuard.handleThrowable(com.facebook.appevents.h_2::class.java, e)
                }
            }
            if (com.facebook.internal.m_2.b(com.facebook.internal.j_2.OnDevicePostInstallEventProcessing)
                && OnDeviceProcessor.isAvailable()
            ) {
                val applicationId = accessTokenAppId.b
                if (!CrashGuard.isObjectCrashing(OnDeviceProcessor::class.java)) {
                    try {
                        val processor = OnDeviceProcessor.INSTANCE
                        // Both the class and its INSTANCE are checked; either one being marked as
                        // crashing skips this stage.
                        if (!CrashGuard.isObjectCrashing(processor)) {
                            // implicit events are only sent when they are on the allowed list
                            val allowed = if (isImplicit) {
                                try {
                                    OnDeviceProcessor.allowedImplicitEvents.contains(eventName)
                                } catch (e: Throwable) {
                                    CrashGuard.handleThrowable(processor, e)
                                    false
                                }
                            } else {
                                // The value for explicit events never matters, because the check
                                // below passes on !isImplicit alone.
                                false
                            }
                            // Explicit events are always sent. An implicit event is sent only if
                            // it is found in allowedImplicitEvents, and a lookup that throws
                            // counts as not found.
                            if (!isImplicit || allowed) {
                                com.facebook.o_2.c().execute(SendEventTask(applicationId, event, 1))
                            }
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(OnDeviceProcessor::class.java, e)
                    }
                }
            }
            if (com.facebook.internal.m_2.b(com.facebook.internal.j_2.GPSARATriggers)) {
                AraTriggers.INSTANCE.registerTrigger(accessTokenAppId.b, event)
            }
            if (com.facebook.internal.m_2.b(com.facebook.internal.j_2.GPSPACAProcessing)) {
                val paca = PacaProcessor.INSTANCE
                val applicationId = accessTokenAppId.b
                if (!CrashGuard.isObjectCrashing(paca)) {
                    try {
                        // Initialization happens lazily, on the first event that reaches this
                        // stage; enabled is read only after it.
                        if (!PacaProcessor.initialized) {
                            PacaProcessor.initialize()
                        }
                        if (PacaProcessor.enabled) {
                            var name: String? = null
                            try {
                                // If event.b is null, or reading _eventName throws JSONException
                                // (which is logged), name stays null and register is still called
                                // with a null name.
                                val parameters = event.b
                                if (parameters != null) {
                                    name = parameters.getString("_eventName")
                                }
                            } catch (e: JSONException) {
                                Log.w(PacaProcessor.TAG, "Failed to get event name from event.")
                            }
                            paca.register(applicationId, name)
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(paca, e)
                    }
                }
            }
            // While k.h reads false, an fb_mobile_activate_app event sets it to true and any other
            // explicit event logs the warning instead. Once k.h is true, neither happens. If
            // reading k.h throws, activateRequested stays false and the check runs as if it were
            // unset.
            if (!isImplicit) {
                var activateRequested = false
                if (!CrashGuard.isObjectCrashing(com.facebook.appevents.k::class.java)) {
                    try {
                        activateRequested = com.facebook.appevents.k.h
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(com.facebook.appevents.k::class.java, e)
                    }
                }
                if (!activateRequested) {
                    if (eventName == "fb_mobile_activate_app") {
                        if (!CrashGuard.isObjectCrashing(com.facebook.appevents.k::class.java)) {
                            try {
                                com.facebook.appevents.k.h = true
                            } catch (e: Throwable) {
                                CrashGuard.handleThrowable(
                                    com.facebook.appevents.k::class.java,
                                    e
                                )
                            }
                        }
                    } else {
                        com.facebook.internal.u_2.d
                        LoggerBridge.log(
                            com.facebook.C_2.APP_EVENTS,
                            "AppEvents",
                            "Warning: Please call AppEventsLogger.activateApp(...)from the long-lived activity's onResume() methodbefore logging other app events."
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun enrichIapParameters(
            parameters: Bundle?,
            logger: com.facebook.appevents.r_2?,
            shouldAccessRestrictedParams: Boolean
        ): Pair<Bundle?, com.facebook.appevents.r_2?> {
            val isImplicitPurchaseLoggingEnabled = if (PurchaseLogging.isImplicitPurchaseLoggingEnabled()) "1" else "0"
            com.facebook.appevents.r_2.b
            val parameterType = com.facebook.appevents.s_2.IAPParameters
            var result = OperationalParams.addParameterAndReturn(
                parameterType,
                "is_implicit_purchase_logging_enabled",
                isImplicitPurchaseLoggingEnabled,
                parameters,
                logger
            )
            // The `as?` cast turns a missing or non-String product id into null, which skips the
            // content-id block below.
            val productId = OperationalParams.getParameter(parameterType, "fb_iap_product_id", parameters, logger) as? String

            // The block runs only when restricted params may not be accessed, the incoming bundle
            // (not the enriched one) lacks fb_content_id, and a product id exists. For example,
            // with the flag false, no fb_content_id and product "sku1", fb_content_id becomes
            // "sku1" and android_dynamic_ads_content_id becomes "client_manual".
            if (!shouldAccessRestrictedParams && parameters?.getString("fb_content_id") == null && productId != null) {
                val newParams = OperationalParams.addParameterAndReturn(parameterType, "fb_content_id", productId, result.first as Bundle?, result.second as com.facebook.appevents.r_2?)
                result = OperationalParams.addParameterAndReturn(
                    parameterType,
                    "android_dynamic_ads_content_id",
                    "client_manual",
                    newParams.first as Bundle?,
                    newParams.second as com.facebook.appevents.r_2?
                )
            }

            val isAutologAppEventsEnabled = if (com.facebook.H_2.c()) "1" else "0"
            val autologged = OperationalParams.addParameterAndReturn(
                parameterType,
                "is_autolog_app_events_enabled",
                isAutologAppEventsEnabled,
                result.first as Bundle?,
                result.second as com.facebook.appevents.r_2?
            )

            // The casts only retype the values; the returned pair is the one produced by the last
            // add.
            return Pair(autologged.first as Bundle?, autologged.second as com.facebook.appevents.r_2?)
        }

        @JvmStatic
        fun protocolNames(protocols: List<Protocol>): ArrayList<String> {
            // HTTP_1_0 is removed by identity comparison; the remaining protocols keep their input
            // order and are turned into names with toString().
            return ArrayList(protocols.filterNot { it === Protocol.HTTP_1_0 }
                .map { it.toString() })
        }

        @JvmStatic
        fun encodeProtocols(protocols: List<Protocol>): ByteArray {
            val buffer = Buffer()
            // each name is written with a one-byte length prefix
            for (name in protocolNames(protocols)) {
                // The prefix is name.length, the char count; for names "h2" and "http/1.1" the
                // output would be 2, "h2", 8, "http/1.1", 12 bytes in all.
                buffer.writeByte(name.length)
                buffer.writeUtf8(name)
            }

            return buffer.readByteArray(buffer.size)
        }

        @JvmStatic
        fun getInstallReferrer(): String? {
            val referrerCallback = LoggerBridge(27)
            val prefs = com.facebook.o_2.a().getSharedPreferences(
                "com.facebook.sdk.appEventPreferences",
                0
            )
            val referrerUpdated = prefs.getBoolean("is_referrer_updated", false)
            if (!referrerUpdated) {
                val client = InstallReferrerClient.newBuilder(com.facebook.o_2.a()).build()
                val listener = ReferrerStateListener(29, client, referrerCallback)
                try {
                    client.startConnection(listener)
                } catch (e: Exception) {
                    // connection failures are ignored
                }
            }

            // Preferences are fetched again after the connection attempt; mode 0 is
            // Context.MODE_PRIVATE.
            val sharedPrefs = com.facebook.o_2.a().getSharedPreferences(
                "com.facebook.sdk.appEventPreferences",
                0
            )
            return sharedPrefs.getString("install_referrer", null)
        }

        @JvmStatic
        fun schedulePeriodicFlush() {
            // Under the k.c() lock, the method returns without scheduling anything while k.b() is
            // non-null. Otherwise a single-thread scheduler is created and stored in k.d.
            synchronized(com.facebook.appevents.k.c()) {
                if (com.facebook.appevents.k.b() != null) {
                    return
                }
                val scheduleThread = ScheduledThreadPoolExecutor(1)
                if (!CrashGuard.isObjectCrashing(com.facebook.appevents.k::class.java)) {
                    try {
                        com.facebook.appevents.k.d = scheduleThread
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(
                            com.facebook.appevents.k::class.java,
                            e
                        )
                    }
                }
            }

            val task = IndexedTask(7)
            // The executor is read back through k.b() outside the lock, and a null result throws
            // IllegalStateException. The task first runs immediately (delay 0) and then repeats
            // every 86400 seconds.
            val executor = com.facebook.appevents.k.b()
                ?: throw IllegalStateException("Required value was null.")
            // runs once a day
            executor.scheduleAtFixedRate(
                task,
                0L,
                86400L,
                TimeUnit.SECONDS
            )
        }

        @JvmStatic
        fun handleMeResponse(response: JSONObject?) {
            // With org.json, optString returns "" rather than null for a missing key, so this
            // early return fires only when response itself is null.
            val userId = response?.optString("id")
            if (response == null || userId == null) {
                Log.w("D", "No user ID returned on Me request")
                return
            }
            // A missing link gives "", which is still parsed into a Uri. The picture lookup has a
            // null fallback, so a missing key leaves that Uri null.
            val link = response.optString("link")
            val picture = response.optString("profile_picture", null as String?)
            val profile = com.facebook.D_2(
                userId,
                response.optString("first_name"),
                response.optString("middle_name"),
                response.optString("last_name"),
                response.optString("name"),
                if (link != null) Uri.parse(link) else null,
                if (picture != null) Uri.parse(picture) else null
            )
            com.facebook.E_2.d.m().a(profile, true)
        }

        @JvmStatic
        fun sendCrashReports() {
            // Returns at once when A_2.J() is true. Otherwise a null directory, or a null
            // listFiles result, yields no files, and an empty array is still sent.
            if (com.facebook.internal.A_2.J()) {
                return
            }
            val directory = com.facebook.appevents.n_2.i()
            val files: Array<File> = if (directory == null) {
                emptyArray()
            } else {
                directory.listFiles(ReportFileFilter(0)) ?: emptyArray()
            }
            val reports = ArrayList<InstrumentData>(files.size)
            for (file in files) {
                reports.add(com.facebook.appevents.i_2.o(file))
            }
            // Invalid reports are dropped before sorting with ReportComparator(1).
            val validReports = reports.filter { it.isValid() }
            val sortedReports = validReports.sortedWith(ReportComparator(1))
            val reportArray = JSONArray()

            // at most five reports are sent
            for (index in 0 until Math.min(sortedReports.size, 5)) {
                reportArray.put(sortedReports[index])
            }
            com.facebook.appevents.n_2.s(
                "crash_reports",
                reportArray,
                ReportCallback(
                    sortedReports,
                    1
                )
            )
        }
    }
}
