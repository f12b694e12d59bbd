/*
 * STAND-IN for Google's User Messaging Platform consent SDK (com.google.android.ump), which no
 * registry here serves. Only the members the app calls: a consent update always succeeds with no
 * form to show, after which ads may be requested, and no privacy options are required.
 * Callbacks are posted to the main thread.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var under = false
        fun setTagForUnderAgeOfConsent(under: Boolean) = apply { this.under = under }
        fun build() = ConsentRequestParameters(under)
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    private var updated = false

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (updated) PrivacyOptionsRequirementStatus.NOT_REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

    fun canRequestAds(): Boolean = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener,
    ) {
        onMain { updated = true; success.onConsentInfoUpdateSuccess() }
    }
}

object ConsentForm {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation()

    /** No form is ever required, so this reports a dismissal without error. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        onMain { listener.onConsentFormDismissed(null) }
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        onMain { listener.onConsentFormDismissed(null) }
    }
}
