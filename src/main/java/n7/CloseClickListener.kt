package n7

import android.app.Activity
import android.view.View

/** The close button of the older dialog screens (Confirm, Estimate, StartTutorial): closes the screen. */
class CloseClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.finish()
    }
}
