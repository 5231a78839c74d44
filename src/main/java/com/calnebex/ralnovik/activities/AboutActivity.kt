/*
 * Builds the about screen from activity_about, shows the installed versionName and gives each of
 * four clickable views an AboutClickListener holding this activity and its own index from 0 to 3.
 */
package com.calnebex.ralnovik.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.RalnoVikActivity
import app.ui.AboutClickListener

class AboutActivity : RalnoVikActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<View>(R.id.back_button).setOnClickListener(AboutClickListener(this, 0))
        // The lookup uses this app's own package name; on NameNotFoundException the trace is
        // printed and the version view keeps its layout text.
        try {
            (findViewById<View>(R.id.versionCode) as TextView?)?.text = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        (findViewById<View>(R.id.button_open_source) as Button?)?.setOnClickListener(AboutClickListener(this, 1))
        (findViewById<View>(R.id.button_findbugs) as Button?)?.setOnClickListener(AboutClickListener(this, 2))
        (findViewById<View>(R.id.button_our_website) as Button?)?.setOnClickListener(AboutClickListener(this, 3))
    }

    /**
     * Copies each new title into the layout's title view; unlike the nullable casts in onCreate,
     * this cast throws if R.id.title is missing.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        (findViewById<View>(R.id.title) as TextView).text = getTitle()
    }
}
