package app.billing

import app.ads2.AdManager
import android.util.Log
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.calnebex.core.CalnebexActivity
import com.calnebex.ralnovik.RalnoVik
import device.DeviceUtils
import java.util.concurrent.atomic.AtomicBoolean

object ConsentManager {

    val requesting = AtomicBoolean(false)
    val inProgress = AtomicBoolean(false)

    lateinit var consentInformation: ConsentInformation
    lateinit var debugSettings: ConsentDebugSettings
    lateinit var params: ConsentRequestParameters

    var showing = false
    var callback: ((Boolean) -> Unit)? = null

    @Volatile var consentRequested = false
    @Volatile var formReady = false
    @Volatile var loaded = false

    init {
        // Ready from the first use, so screens can read it even when no request was made (Yandex
        // route, premium user).
        consentInformation = UserMessagingPlatform.getConsentInformation(RalnoVik.appContext)
    }

    /**
     * A call made while inProgress is set returns at once, and cb is never invoked.
     */
    fun requestConsent(activity: CalnebexActivity, cb: ((Boolean) -> Unit)?) {
        if (inProgress.get()) return

        // Once the form is ready, the device check and info update are skipped, and cb goes to the
        // dismiss listener instead of being stored.
        if (formReady) {
            showing = true
            Log.i("ConsentModule", "Start show!")
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                ConsentFormDismissListener(cb)
            )
            return
        }

        // An unavailable device reports false straight away and leaves callback and
        // consentRequested unchanged.
        if (!DeviceUtils.isAvailable(activity)) {
            cb?.invoke(false)
            return
        }

        // These are recorded before the guard, so a later caller replaces the callback of a
        // pending request.
        callback = cb
        consentRequested = true

        if (requesting.get() || inProgress.get()) return
        // Only one caller wins the swap; the others return with their callback already stored.
        if (!requesting.compareAndSet(false, true)) return

        // The current activity when there is one, else the argument.
        val launchContext = CalnebexActivity.activeInstance ?: activity

        // Info, debug settings and params are built once and reused by later requests.
        if (!::consentInformation.isInitialized) {
            consentInformation = UserMessagingPlatform.getConsentInformation(launchContext)
        }

        if (!::debugSettings.isInitialized) {
            debugSettings = ConsentDebugSettings.Builder(launchContext)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .apply { AdManager.testDeviceIds.forEach(::addTestDeviceHashedId) }
                .build()
        }

        if (!::params.isInitialized) {
            params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(debugSettings)
                .build()
        }

        Log.i("ConsentModule", "Start request!")

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            ConsentUpdateListener(activity),
            ConsentUpdateListener(activity)
        )
    }

    /** Set once the consent step of startup is over (answered, or skipped on the Yandex route). */
    val completed = AtomicBoolean(false)

    /** The user has given (or refused) consent through the form; false before any request. */
    val consentObtained: Boolean
        get() = ::consentInformation.isInitialized &&
            consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED

    /** Consent is required but not given yet; false before any request. */
    val consentRequired: Boolean
        get() = ::consentInformation.isInitialized &&
            consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED

    /** Whether ads may be requested: true when consent is not needed or was given. */
    fun canRequestAds(): Boolean = !::consentInformation.isInitialized || consentInformation.canRequestAds()
}
