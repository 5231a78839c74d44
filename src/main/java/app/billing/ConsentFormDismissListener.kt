package app.billing

import android.util.Log
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError

/** The consent form was closed (or was not needed): reports whether ads may be requested. */
class ConsentFormDismissListener(val callback: ((Boolean) -> Unit)?) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(formError: FormError?) {
        if (formError != null) Log.w("ConsentModule", "Form: " + formError.message)
        ConsentManager.showing = false
        callback?.invoke(ConsentManager.canRequestAds())
    }
}
