package com.calnebex.ralnovik.ext

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.billing.AppPrefs
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.core.CalnebexActivity

/**
 * Base activity that passes its constructor flags to CalnebexActivity. launchPack sends a pack
 * either to the loading screen or to the download screen. onCreate shows a toast when the activity
 * was started with a true "crash" extra.
 */
open class RalnoVikActivity : CalnebexActivity {

    /**
     * Passes false to the parent's one-argument constructor.
     */
    constructor() : super(false) { }

    constructor(fadeAnimation: Boolean) : super(fadeAnimation) { }

    constructor(setBounds: Boolean, fadeAnimation: Boolean) : super(setBounds, fadeAnimation) { }

    // Opens the pack directly when its files are up to date, otherwise downloads it first
    fun launchPack(
        pack: Pack,
        openPlacement: String?,
        openCurrency: String?,
        isTutorial: Boolean = false,
        isGift: Boolean = false,
        projectNumber: Long = 0L
    ) {
        val packNameExtra = pack.name
        // The pack is recorded as recent before either screen starts, even if the download later
        // fails.
        AppPrefs.addRecentPack(packNameExtra)
        // For example, a file modified at 1000 with updatedAt 500 opens directly, while updatedAt
        // 2000 forces a download. An updatedAt still at 0 makes any existing file count as
        // current.
        if (
            pack.baseFile.resolve(this).exists() &&
            pack.baseFile.resolve(this).lastModified() > pack.updatedAt
        ) {
            // Both branches send the same extras under the keys that RalnoVikPackActivity reads
            // back.
            startActivity(
                Intent(
                    this,
                    LoadingActivity::class.java
                ).putExtra("pack", packNameExtra)
                    .putExtra("isTutorial", isTutorial)
                    .putExtra("open_placement", openPlacement)
                    .putExtra("open_currency", openCurrency)
                    .putExtra("isGift", isGift)
                    .putExtra("projectNumber", projectNumber)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        } else {
            // No local file, or one older than updatedAt, goes to the download screen first.
            startActivity(
                Intent(
                    this,
                    DownloadPack::class.java
                ).putExtra("pack", packNameExtra)
                    .putExtra("isTutorial", isTutorial)
                    .putExtra("open_placement", openPlacement)
                    .putExtra("open_currency", openCurrency)
                    .putExtra("isGift", isGift)
                    .putExtra("projectNumber", projectNumber)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Absent the extra, the default is false and no toast is shown.
        val crashed = intent.getBooleanExtra("crash", false)
        // String resource shown after the app was restarted following a crash
        if (crashed) Toast.makeText(this, 2131951664, Toast.LENGTH_SHORT)
            .show()
    }

}
