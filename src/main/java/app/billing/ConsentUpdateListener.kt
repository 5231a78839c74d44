package app.billing

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Result of ConsentManager's consent-info request. On success the consent form is loaded and shown
 * when required, and the waiting callback hears the outcome when it closes; on failure the callback
 * hears at once whether ads may be requested.
 */
class ConsentUpdateListener(val activity: Activity) :
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener {

    override fun onConsentInfoUpdateSuccess() {
        Log.i("ConsentModule", "Info updated, status " + ConsentManager.consentInformation.consentStatus)
        ConsentManager.requesting.set(false)
        ConsentManager.loaded = true
        ConsentManager.formReady = true
        val callback = ConsentManager.callback
        ConsentManager.callback = null
        ConsentManager.showing = true
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, ConsentFormDismissListener(callback))
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        Log.w("ConsentModule", "Info update failed: " + formError.message)
        ConsentManager.requesting.set(false)
        val callback = ConsentManager.callback
        ConsentManager.callback = null
        callback?.invoke(ConsentManager.canRequestAds())
    }
}
