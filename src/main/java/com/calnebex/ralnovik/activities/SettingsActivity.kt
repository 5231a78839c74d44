/*
 * Builds the settings screen. Two switches start from AppPrefs values and report changes through
 * SettingsCheckListener with indexes 0 and 1. Buttons route their clicks through
 * SettingsClickListener with kinds 0, 1 and 2, or through ButtonClickListener for the hidden
 * extra. The title shown in the layout follows every setTitle call.
 */
package com.calnebex.ralnovik.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import app.billing.AppPrefs
import app.billing.ConsentManager
import com.google.android.ump.ConsentInformation
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.RalnoVikActivity
import app.ui.SettingsCheckListener
import app.ui.SettingsClickListener
import ui.ButtonClickListener

/**
 * Settings screen.
 */
class SettingsActivity : RalnoVikActivity() {

    companion object {
        const val INITIAL_STATE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Back button
        findViewById<View>(R.id.settings_ibBack)
            .setOnClickListener(SettingsClickListener(this, 0))

        // Smart Traffic switch
        findViewById<Switch>(R.id.settings_swSmartTraffic).apply {
            // The initial state is set before the listener is attached, so loading the saved value
            // does not fire a change.
            isChecked = AppPrefs.smartCleanEnabled.value
            setOnCheckedChangeListener(SettingsCheckListener(0))
        }

        // Vibration Mode switch
        findViewById<Switch>(R.id.settings_swVibrationMode).apply {
            isChecked = AppPrefs.vibrationEnabled.value
            setOnCheckedChangeListener(SettingsCheckListener(1))
        }

        // Consent info button, shown only when privacy options are required
        findViewById<Button>(R.id.settings_button_consent_info)?.apply {
            // When consentInformation is null, the comparison is false and the button stays gone.
            visibility = if (ConsentManager.consentInformation
                    ?.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            ) View.VISIBLE else View.GONE
            setOnClickListener(SettingsClickListener(this@SettingsActivity, 1))
        }

        // Extra footer button, always hidden
        findViewById<Button>(R.id.settings_arbitraryExtra)?.apply {
            visibility = View.GONE
            setOnClickListener(ButtonClickListener(1))
        }

        // Delete downloaded data footer button (its action, kind 2, empties filesDir)
        findViewById<Button>(R.id.settings_deleteData)?.apply {
            setOnClickListener(SettingsClickListener(this@SettingsActivity, 2))
        }
    }

    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        // This reads this.title after super has stored it, so the view shows the activity's
        // current title.
        findViewById<TextView>(R.id.settings_tvTitle).text = this.title
    }

}
