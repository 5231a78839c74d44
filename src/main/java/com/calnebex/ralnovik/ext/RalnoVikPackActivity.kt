/*
 * Abstract base for the screens opened by launchPack. It reads the pack name and the launch
 * options from the intent in onCreate. They are written to the saved state and read back on
 * restore under the same keys. Whenever no pack name is found, the activity finishes. Saving and
 * restoring are final, so subclasses cannot change this key set.
 */
package com.calnebex.ralnovik.ext

import android.os.Bundle

abstract class RalnoVikPackActivity : RalnoVikActivity {

    /**
     * Reading this before assignment throws, and onCreate finishes without assigning it when the
     * name is missing.
     */
    lateinit var packName: String
    lateinit var openPlacement: String
    lateinit var openCurrency: String
    var isTutorial = false
    var isGift = false
    var projectNumber = 0L

    constructor() : super() { }

    constructor(fadeAnimation: Boolean) : super(fadeAnimation) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            val packName = extras.getString("pack", null)
            isGift = extras.getBoolean("isGift", false)
            projectNumber = extras.getLong("projectNumber", 0)
            isTutorial = extras.getBoolean("isTutorial", false)
            // The "none" default applies when the key is absent or holds null, so a null placement
            // from launchPack arrives as "none".
            openPlacement = extras.getString("open_placement", "none")
            openCurrency = extras.getString("open_currency", "none")
            // The other fields are already assigned by this point; only the missing name ends the
            // activity.
            if (packName == null) {
                finish()
                return
            }
            this.packName = packName
        } else {
            // With no extras at all, every field keeps its default and the lateinit fields stay
            // unset.
            finish()
        }
    }

    final override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Same keys as onSaveInstanceState writes, so the two methods must change together.
        val packName = savedInstanceState.getString("pack")
        isTutorial = savedInstanceState.getBoolean("isTutorial", false)
        isGift = savedInstanceState.getBoolean("isGift", false)
        projectNumber = savedInstanceState.getLong("projectNumber", 0)
        openPlacement = savedInstanceState.getString("open_placement", "none")
        openCurrency = savedInstanceState.getString("open_currency", "none")
        openCurrency = savedInstanceState.getString("open_currency", "none")
        if (packName == null) {
            finish()
            return
        }
        this.packName = packName
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pack", packName)
        outState.putBoolean("isTutorial", isTutorial)
        outState.putBoolean("isGift", isGift)
        outState.putLong("projectNumber", projectNumber)
        outState.putString("open_placement", openPlacement)
        outState.putString("open_currency", openCurrency)
    }

}
