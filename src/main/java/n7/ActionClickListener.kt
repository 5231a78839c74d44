package n7

import android.app.Activity
import android.view.View
import app.billing.PackCatalog
import com.calnebex.ralnovik.ext.RalnoVikActivity

/** StartTutorialActivity's start button: opens the tutorial pack (loaded, or downloaded first) in tutorial mode. */
class ActionClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        (activity as RalnoVikActivity).launchPack(PackCatalog.defaultPack, null, null, isTutorial = true)
    }
}
