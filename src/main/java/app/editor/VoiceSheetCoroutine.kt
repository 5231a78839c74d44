/*
 * Suspends while VoiceTimerUpdate runs for the sheet on the Main dispatcher, and resumes the
 * caller once that block finishes.
 */
package app.editor

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VoiceSheetCoroutine(sheet: VoiceEditorSheet) {
    @Suppress("UNCHECKED_CAST")
    withContext(Dispatchers.Main, VoiceTimerUpdate(sheet, null) as suspend CoroutineScope.() -> Unit)
}
