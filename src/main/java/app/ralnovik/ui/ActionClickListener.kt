/*
 * Click listener whose effect is fixed by the action code given at construction: code 0 starts the
 * about screen, and every other code opens the URL in the promo link string resource.
 */
package app.ralnovik.ui

import android.content.Intent
import android.view.View
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AboutActivity
import com.calnebex.ralnovik.ext.RalnoVikActivity
import device.DeviceUtils

class ActionClickListener(val activity: RalnoVikActivity, val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> activity.startActivity(Intent(v.context, AboutActivity::class.java))
            else -> DeviceUtils.openUrl(v.context,
                activity.resources.getString(
                    R.string.promo_link
                )
            )
        }
    }
}
