// Stand-in for Google UMP's com.google.android.ump.ConsentInformation (not served here).
// Consent is never required: the status is UNKNOWN until requestConsentInfoUpdate, then NOT_REQUIRED
// (reset() goes back to UNKNOWN). Callbacks are posted to the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    static final ConsentInformation INSTANCE = new ConsentInformation();

    private volatile int consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    /** Always succeeds and leaves consent NOT_REQUIRED. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // This stub ignores activity, params and onFailure, whereas the UMP SDK can report failure
        // and can set REQUIRED.
        new Handler(Looper.getMainLooper()).post(() -> {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    /**
     * This stub never gives REQUIRED, unlike the UMP SDK.
     */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return consentStatus == ConsentStatus.UNKNOWN
                ? PrivacyOptionsRequirementStatus.UNKNOWN : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED, REQUIRED, UNKNOWN
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
