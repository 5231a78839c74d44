package app.ui

import android.widget.Toast
import app.ads2.AdType
import app.ads2.AdsRouter
import app.billing.PackCatalog
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import kotlinx.coroutines.CoroutineScope

/** Loading: the pack base could not be opened and was deleted; tell the user (main thread). */
class CleanupCoroutine(private val activity: LoadingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, activity.getText(R.string.pack_load_failed), Toast.LENGTH_LONG).show()
    }
}

/** Loading: the audio player could not be created; tell the user (main thread). */
class LoadFailureCoroutine(private val activity: LoadingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, activity.getText(R.string.audio_player_failed), Toast.LENGTH_LONG).show()
    }
}

/** Menu: the network is back; load the pack catalog if it has not been loaded yet (IO). */
class NetworkRestoredCoroutine(private val activity: MenuActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!PackCatalog.loaded) {
            PackCatalog.loadPacks(activity)
        }
    }
}

/** Saving a recording without premium: show the SaveRecord ad first (main thread). */
fun runSaveStepOnMain(activity: SaveAudioFileActivity) {
    AdsRouter.show(AdType.SaveRecord, activity) { }
}
