/*
 * Drives MainActivity's pattern and voice editor sheets and the save screens through Robolectric,
 * starting each test the way the app starts: openMain copies the default pack's base and MIDI from
 * PackServer's root into the app's files, runs LoadingActivity, and builds MainActivity from the
 * intent that screen starts. Helpers then open the pattern sheet, the voice sheet's slot A or the
 * save screen. The tests read results back through Audio's getters, the shadow application's queue
 * of started activities and popups, and the shadow content resolver's recorded inserts. Waiting is
 * done by loops that both advance the main looper's clock and sleep in real time, so work off the
 * looper also gets time to finish. The @After step stops the preview player and clears
 * SaveAudioFileActivity.audioSaved, which are reached through their classes rather than through an
 * activity.
 */
package com.calnebex.ralnovik.editor

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.TextView
import android.Manifest
import app.audio.PackPreviewPlayer
import audio.Mp3Tagger
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.activities.SaveVoiceActivity
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.PlayableButton
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowEnvironment
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import com.calnebex.ralnovik.components.PlaytimeLayout
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import androidx.core.view.children
import com.calnebex.ralnovik.press
import com.calnebex.ralnovik.pressCell
import com.calnebex.ralnovik.pressPlusCell
import com.calnebex.ralnovik.R
import app.billing.PackCatalog
import app.ui4.ScrollableContainer
import org.robolectric.shadows.ShadowToast
import com.calnebex.ralnovik.activities.AdLoadingActivity
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.data.Audio
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.calnebex.ralnovik.activities.MenuActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import packserver.PackServer
import pattern.editor.MapCell

/** The editor sheets of MainActivity and the save screens. */
@RunWith(RobolectricTestRunner::class)
class EditorsTest {
    /**
     * A getter, so every use returns the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task due by then.
     * With 0 only tasks already due run, so timers and delayed posts need a positive ms.
     */
    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until the app starts an activity. */
    private fun nextStarted(timeoutMs: Long = 10000L): Intent? {
        // Each round advances the looper by 100 ms, polls the start queue, then sleeps 20 ms of
        // real time. The result is null after the timeout, and callers use !!, so a missing start
        // fails at that call.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle(100L)
            // nextStartedActivity removes the intent it returns, so a later call sees the next
            // start and not this one again.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** Opens the default pack the way the app does (LoadingActivity -> MainActivity). */
    private fun openMain(): MainActivity {
        // The files are copied with overwrite on, so each test starts from the served pack even if
        // an earlier test changed or left its copies. The parent folders are created first,
        // because copyTo needs them to exist.
        val pack = PackCatalog.findPack(null)
        val src = File(PackServer.defaultRoot(), "packs/${pack.name}")
        File(src, "pack.base").copyTo(pack.baseFile.resolve(app).apply { parentFile?.mkdirs() }, true)
        File(src, "midi.mid").copyTo(pack.midFileProvider.getFile(app).apply { parentFile?.mkdirs() }, true)
        val intent = Intent(app, LoadingActivity::class.java).putExtra("pack", pack.name)
        // The loading screen's controller is not kept: only the intent it starts matters, and
        // MainActivity is built from that intent with the extras it carries.
        Robolectric.buildActivity(LoadingActivity::class.java, intent).setup()
        val next = nextStarted()!!
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** Gives the active network internet, as a connected device has. */
    private fun connectDevice() {
        // Only the shadow's record of the active network changes. Tests that need a connection
        // call this before openMain.
        val manager = app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The step cell of row [row], column [step] of the grid. */
    private fun cell(recycler: PatternRecycler, row: Int, step: Int): MapCell {
        // Rows are the ScrollableContainer children of the unwrapped recycler. Child 0 of each row
        // is not a step cell, so step n is child n + 1 (step 3 is children[4]); steps() drops the
        // same child.
        val rows = PatternRecycler.unwrapRecycler(recycler).children.filterIsInstance<ScrollableContainer>()
        return rows[row].children[step + 1] as MapCell
    }

    /**
     * Row 0's child count less the leading child: 33 children give 32 steps, the count asserted
     * before the ad, and 65 give the 64 after it.
     */
    private fun steps(recycler: PatternRecycler): Int =
        PatternRecycler.unwrapRecycler(recycler).children.filterIsInstance<ScrollableContainer>()[0].children.size - 1

    @Test
    fun plusCellExtendsTheGridAfterTheRewardedAd() {
        // Online first, so the ad screen loads and finishes with RESULT_OK. The offline test below
        // gets RESULT_CANCELED instead.
        connectDevice()
        val main = openMain()
        main.binding.actionButton.performClick()
        idle(500L)
        val grid = main.binding.firstSheet.cellsMap
        assertEquals(32, steps(grid))
        pressPlusCell(grid)
        idle()
        val adIntent = nextStarted()!!
        assertEquals(AdLoadingActivity::class.java.name, adIntent.component!!.className)
        val ad = Robolectric.buildActivity(AdLoadingActivity::class.java, adIntent).setup().get()
        // The ad screen closes itself; the loop waits up to 10 s of real time for it to do so.
        val deadline = System.currentTimeMillis() + 10000L
        while (!ad.isFinishing && System.currentTimeMillis() < deadline) { idle(200L); Thread.sleep(20) }
        assertTrue(ad.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(ad).resultCode)
        // Robolectric does not deliver a finished screen's result to the screen that started it.
        // receiveResult hands MainActivity the result under the request code it used for adIntent.
        shadowOf(main).receiveResult(adIntent, Activity.RESULT_OK, Intent())
        idle()
        // The view and the engine must agree: 64 steps in the grid and a pattern time of 64 for
        // the selected pattern.
        assertEquals(64, steps(grid))
        assertEquals(64, Audio.getPatternTime(Audio.getSelectedPattern()))
    }

    /** Opens the pattern sheet on the selected pattern (pad 0, Beat A). */
    private fun openSheet(): MainActivity {
        val main = openMain()
        // The half second lets the bottom sheet finish opening before the tests touch it.
        main.binding.actionButton.performClick()
        idle(500L)
        return main
    }

    /**
     * The most recent popup the app showed. Tests call it right after the click that opens one,
     * since a later popup would replace it.
     */
    private fun latestPopup(): PopupWindow = shadowOf(app).latestPopupWindow

    @Test
    fun offlineTheAdScreenClosesAndTheGridStays() {
        // No connectDevice here, so the network has no internet capability: the ad screen is
        // already finishing when setup returns, and the grid stays at 32 steps.
        val main = openSheet()
        val grid = main.binding.firstSheet.cellsMap
        pressPlusCell(grid)
        idle()
        val adIntent = nextStarted()!!
        val ad = Robolectric.buildActivity(AdLoadingActivity::class.java, adIntent).setup().get()
        assertTrue(ad.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad).resultCode)
        shadowOf(main).receiveResult(adIntent, Activity.RESULT_CANCELED, Intent())
        idle()
        assertEquals(32, steps(grid))
    }

    @Test
    fun playRowPlaysAndStopsThePattern() {
        val main = openSheet()
        val sheet = main.binding.firstSheet
        // The same row starts and stops the pattern; each click gets 500 ms of looper time before
        // the engine's state is read.
        sheet.findViewById<View>(R.id.play_layout).performClick()
        idle(500L)
        assertTrue(Audio.getPatternTouchState(Audio.getSelectedPattern()))
        sheet.findViewById<View>(R.id.play_layout).performClick()
        idle(500L)
        assertFalse(Audio.getPatternTouchState(Audio.getSelectedPattern()))
    }

    @Test
    fun volumeBarFillFollowsTheFinger() {
        val volume = openSheet().binding.firstSheet.binding.volume
        // The check is on the change, not the end value: the finger travels a quarter of the width
        // (from 1/4 to 1/2), which must add 0.5 to the volume, within 0.01.
        val before = Audio.getActivePatternVolume()
        // The bar holds 0-200%: a quarter of its width is half the volume, as its fill shows it.
        press(volume, volume.width / 4f, volume.height / 2f, toX = volume.width / 2f)
        assertEquals(before + 0.5f, Audio.getActivePatternVolume(), 0.01f)
    }

    @Test
    fun speedPopupGatesThePremiumRowsAndClosesCleanly() {
        val main = openSheet()
        val sheet = main.binding.firstSheet
        sheet.binding.settingsButton.performClick()
        idle()
        val settings = latestPopup()
        // Choosing the speed row closes the settings popup and shows a second popup, so
        // latestPopup is read again afterwards.
        settings.contentView.findViewById<View>(R.id.setting_linear).performClick()
        idle()
        assertFalse(settings.isShowing)
        val speed = latestPopup()
        assertTrue(speed.isShowing)
        val rows = speed.contentView.findViewById<LinearLayout>(R.id.setting_linear).children
            .filterIsInstance<LinearLayout>().toList()
        // Rows 0-1 are free, later rows are premium: dimmed, and a move snaps back to 1x.
        assertEquals(1.0f, rows[0].alpha)
        assertEquals(0.6f, rows[2].alpha)
        val bar = rows[2].getChildAt(1) as SeekBar
        // The listener is called directly with fromUser true at the bar's maximum. On a premium
        // row the progress must come back to max / 2 and the engine's speed stay at 1.0.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, bar.max, true)
        assertEquals(bar.max / 2, bar.progress)
        assertEquals(1.0f, Audio.getSoundSpeed(2))
        val free = rows[0].getChildAt(1) as SeekBar
        // On the free row the bar's maximum gives 2x, and the middle is the 1x that premium rows
        // snap back to.
        shadowOf(free).onSeekBarChangeListener.onProgressChanged(free, free.max, true)
        assertEquals(2.0f, Audio.getSoundSpeed(0))
        // Dismissing must leave the popup closed once the looper has run.
        speed.dismiss()
        idle()
        assertFalse(speed.isShowing)
    }

    @Test
    fun clearEmptiesThePatternAndResetReloadsItFromThePackMidi() {
        val main = openSheet()
        val sheet = main.binding.firstSheet
        val pattern = Audio.getSelectedPattern()
        // The default pack's MIDI gives the selected pattern notes, so it starts non-empty.
        assertFalse(Audio.isPatternEmpty(pattern))
        sheet.binding.settingsButton.performClick()
        idle()
        // setting_ghost empties the pattern; setting_reset, from a second settings popup, must
        // fill it again from the pack's MIDI.
        latestPopup().contentView.findViewById<View>(R.id.setting_ghost).performClick()
        idle()
        assertTrue(Audio.isPatternEmpty(pattern))
        sheet.binding.settingsButton.performClick()
        idle()
        latestPopup().contentView.findViewById<View>(R.id.setting_reset).performClick()
        idle()
        assertFalse(Audio.isPatternEmpty(pattern))
    }

    /**
     * The same polling as nextStarted, but it returns quietly at the timeout, so callers assert
     * the condition again afterwards.
     */
    private fun waitFor(timeoutMs: Long = 10000L, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) { idle(100L); Thread.sleep(20) }
    }

    /** What a device of API [sdk] lets the app hold: the manifest's uses-permission entries, less those capped below [sdk]. */
    private fun manifestPermissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> {
        // The android namespace URI of manifest attributes. getAttributeNS returns an empty string
        // for a missing attribute, so an entry with no maxSdkVersion is always kept. An entry with
        // maxSdkVersion 28 is kept for sdk 28 and dropped for 29.
        val android = "http://schemas.android.com/apk/res/android"
        // The manifest path is relative, so it resolves against the working directory the tests
        // run in.
        val uses = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(File("src/main/AndroidManifest.xml")).getElementsByTagName("uses-permission")
        return (0 until uses.length).map { uses.item(it) as Element }
            .filter { it.getAttributeNS(android, "maxSdkVersion").let { max -> max.isEmpty() || max.toInt() >= sdk } }
            .map { it.getAttributeNS(android, "name") }.toTypedArray()
    }

    /** Voice button -> the voice sheet; its record row (VoiceSheetClickListener 0) opens the slots popup: slot A. */
    private fun openVoiceSlotA(main: MainActivity): SelectorLinearLayout {
        main.binding.voiceButton.performClick()
        idle(500L)
        val sheet = main.binding.secondSheet
        // The voice button must have expanded the second sheet before its record row is clicked.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.bottomSheetBehavior.state)
        sheet.findViewById<View>(R.id.record_layout).performClick()
        idle()
        // Slot A is the first SelectorLinearLayout in the slots popup's container.
        return latestPopup().contentView.findViewById<ViewGroup>(R.id.popup_container).children
            .filterIsInstance<SelectorLinearLayout>().first()
    }

    @Test
    fun voiceSheetRecordsSlotAAndSavesIt() {
        // Every permission the manifest grants at this API level is given, so the record press
        // starts recording rather than asking for the microphone as in
        // recordWithoutTheMicrophonePermissionAsksForIt.
        shadowOf(app).grantPermissions(*manifestPermissions())
        val main = openMain()
        val slotA = openVoiceSlotA(main)
        // Record press (VoiceCellClickListener); the slot timer (VoiceSheetCoroutine/VoiceTimerUpdate) counts mm:ss.
        slotA.findViewWithTag<View>("recordButton").performClick()
        assertTrue(Audio.isVoiceRecording())
        // The real 300 ms gives the recorder time on its own; the 2.1 s of looper time lets the
        // slot timer tick twice, which gives "00:02".
        Thread.sleep(300L)
        idle(2100L)
        assertEquals("00:02", slotA.findViewWithTag<TextView>("recordText").text.toString())
        slotA.findViewWithTag<View>("recordButton").performClick()
        idle()
        assertFalse(Audio.isVoiceRecording())
        // The second press stops the take and starts SaveVoiceActivity. That screen finishes by
        // itself, after which voice 0 must exist in the engine.
        val next = nextStarted()!!
        assertEquals(SaveVoiceActivity::class.java.name, next.component!!.className)
        val save = Robolectric.buildActivity(SaveVoiceActivity::class.java, next).setup().get()
        waitFor { save.isFinishing }
        assertTrue(save.isFinishing)
        assertTrue(Audio.isVoxExists(0))
        // The slot's play button (VoiceRecordAction) plays the take and pops back when it has played.
        val play = slotA.findViewWithTag<PlayableButton>("playButton")
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        assertTrue(play.isChecked)
        // The button stays checked while the take plays; after the duration Audio reports for
        // sound (5, 0), plus 100 ms, it must be unchecked.
        idle(Audio.getSoundDurationMillis(5, 0) + 100L)
        assertFalse(play.isChecked)
    }

    @Test
    fun voiceSheetPlayRowPlaysAndStopsTheVoicePattern() {
        shadowOf(app).grantPermissions(*manifestPermissions())
        val main = openMain()
        // A take in slot A gives the voice grid's row 0 a sound; a step on it makes the pattern playable.
        val slotA = openVoiceSlotA(main)
        // A 100 ms take is enough to give slot A a sound. The save screen it starts is not built
        // here.
        slotA.findViewWithTag<View>("recordButton").performClick()
        Thread.sleep(100L)
        slotA.findViewWithTag<View>("recordButton").performClick()
        idle()
        val sheet = main.binding.secondSheet
        // Row 0, step 0 of the voice grid is set, so the voice pattern has something to play.
        pressCell(sheet.binding.patternRecycler, 0, 0)
        idle()
        // The play row clicks the play button: VoicePlayAction 0 plays, 1 stops.
        sheet.findViewById<View>(R.id.play_layout).performClick()
        idle(500L)
        assertTrue(Audio.getPatternTouchState(Audio.getSelectedPattern()))
        // While playing, the sheet's title reads the iterate string; after the stop it goes back
        // to edit_pattern.
        assertEquals(app.getString(R.string.iterate), sheet.binding.titleView.text.toString())
        sheet.findViewById<View>(R.id.play_layout).performClick()
        idle(500L)
        assertFalse(Audio.getPatternTouchState(Audio.getSelectedPattern()))
        assertEquals(app.getString(R.string.edit_pattern), sheet.binding.titleView.text.toString())
    }

    @Test
    fun voiceTakeStopsAtTheThirtyMinuteCap() {
        shadowOf(app).grantPermissions(*manifestPermissions())
        val main = openMain()
        val slotA = openVoiceSlotA(main)
        slotA.findViewWithTag<View>("recordButton").performClick()
        // 29:59 recorded: shown, still recording; the next tick reaches 30:00 and ends the take as a second press does.
        main.binding.secondSheet.voiceTimerMillis = (29 * 60 + 59) * 1000
        idle(500L)
        assertEquals("29:59", slotA.findViewWithTag<TextView>("recordText").text.toString())
        assertTrue(Audio.isVoiceRecording())
        idle(600L)
        assertFalse(Audio.isVoiceRecording())
        assertEquals(SaveVoiceActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun recordWithoutTheMicrophonePermissionAsksForIt() {
        val main = openMain()
        val slotA = openVoiceSlotA(main)
        // No permission is granted in this test, so the press must not start recording but request
        // RECORD_AUDIO under request code 114.
        slotA.findViewWithTag<View>("recordButton").performClick()
        assertFalse(Audio.isVoiceRecording())
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(114, asked.requestCode)
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0])
    }

    @Test
    fun aRecordingIsTaggedRenamedPlayedAndKeptForTheProjectsPage() {
        // The shadowed StatFs reports 100000 blocks in total, free and available for the external
        // storage directory, so space queries on it see room rather than zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val main = openMain()
        main.binding.recordIcon.performClick()
        assertTrue(Audio.getRecordState())
        Thread.sleep(300L)
        main.binding.stopRecordIcon.performClick()
        assertFalse(Audio.getRecordState())
        // The temporary recording in filesDir must hold more than 1000 bytes after 300 ms of
        // recording.
        assertTrue(File(main.filesDir, MainActivity.TMP_RECORD).length() > 1000L)
        // Stopping starts SaveAudioFileActivity with the pack's name in the "pack" extra.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SaveAudioFileActivity::class.java.name, intent.component!!.className)
        assertEquals(main.pack.name, intent.getStringExtra("pack"))
        val save = Robolectric.buildActivity(SaveAudioFileActivity::class.java, intent).setup().get()
        // The file name shows once the screen has written and named its output, so the file is
        // read only after that.
        waitFor { save.binding.fileNameText.text.isNotEmpty() }
        val out = save.outputFile!!
        assertEquals(File(app.filesDir, "audio"), out.parentFile)
        // The default name is the pack's name, a space, then more text.
        assertTrue(out.name.startsWith(main.pack.name + " "))
        // The ID3 tag names the pack as the album.
        val album = Mp3Tagger.read(out).frames.first { it.first == "TALB" }.second
        // An ID3v2 text frame starts with one text-encoding byte, so the album text is read from
        // index 1 onwards.
        assertEquals(main.pack.name, String(album, 1, album.size - 1, Charsets.UTF_8))
        // Rename: the typed name is cleaned of characters a file name can't hold.
        save.binding.deleteButton.performClick()
        save.nameEditText.setText("my:beat?")
        // The typed "my:beat?" reads "my-beat": the colon became a hyphen and the question mark
        // was dropped.
        assertEquals("my-beat", save.nameEditText.text.toString())
        // OK renames the file on disk, and outputFile and the shown name follow the new name.
        save.binding.okButton.performClick()
        idle()
        assertEquals(File(app.filesDir, "audio/my-beat.mp3"), save.outputFile)
        assertTrue(save.outputFile!!.exists())
        assertEquals("my-beat", save.binding.fileNameText.text.toString())
        // Play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(save.outputFile!!.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        save.binding.playButton.performClick()
        waitFor(3000L) { PackPreviewPlayer.mediaPlayer.isPlaying }
        // The preview player records the file's name, extension included, as what it plays.
        assertEquals("my-beat.mp3", PackPreviewPlayer.playingPackId)
        // Save: the dialog closes and the file stays where the projects page lists it.
        save.binding.packButton.performClick()
        waitFor { save.isFinishing }
        assertTrue(save.isFinishing)
        assertTrue(File(app.filesDir, "audio/my-beat.mp3").exists())
        // The preview is stopped so the menu screen below starts with no playback running.
        PackPreviewPlayer.stop()
        // The projects page lists it.
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.nav_projects).performClick()
        // Page 1 of the menu's pack adapter is the projects page: a FrameLayout whose first child
        // is the list.
        val list = (menu.getPackAdapter().pages[1] as FrameLayout).getChildAt(0) as RecyclerView
        // The list fills in asynchronously; the wait ends when it holds exactly one row with a
        // name shown.
        waitFor(5000L) { list.childCount == 1 && list.getChildAt(0).findViewById<TextView>(R.id.file_name).text.isNotEmpty() }
        assertEquals("my-beat", list.getChildAt(0).findViewById<TextView>(R.id.file_name).text.toString())
    }

    @Test
    fun aRecordingIsSavedWhenThePacksPatternFileIsMissing() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val main = openMain()
        main.binding.recordIcon.performClick()
        Thread.sleep(300L)
        main.binding.stopRecordIcon.performClick()
        // The pack's pattern file is gone (a pack whose MIDI never came): the project has no pattern to keep.
        main.pack.saveFile.resolve(main).delete()
        // The queue's next start is the save screen's intent from the stop press.
        val save = Robolectric.buildActivity(SaveAudioFileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor { save.outputFile?.exists() == true }
        assertTrue(Mp3Tagger.read(save.outputFile!!).frames.any { it.first == "TALB" })
    }

    @Test
    fun recordingStopsAtTheThirtyMinuteCap() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val main = openMain()
        main.binding.recordIcon.performClick()
        assertTrue(Audio.getRecordState())
        Thread.sleep(300L)
        // 29:59 recorded: the next tick reaches the cap.
        main.binding.recordTimer.recordSeconds = 29 * 60 + 59
        idle(1100L)
        assertFalse(Audio.getRecordState())
        assertEquals(SaveAudioFileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** MainActivity record -> stop opens SaveAudioFileActivity; returned once the tagged file is named. */
    private fun saveScreen(): SaveAudioFileActivity {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val main = openMain()
        main.binding.recordIcon.performClick()
        Thread.sleep(300L)
        main.binding.stopRecordIcon.performClick()
        val save = Robolectric.buildActivity(SaveAudioFileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The screen is returned only when its file exists and the shown name equals the file's
        // name without extension, so callers start from a finished, named file.
        waitFor { save.outputFile?.exists() == true && save.binding.fileNameText.text.toString() == save.outputFile!!.nameWithoutExtension }
        return save
    }

    @Test
    fun savingExportsTheRecordingToMusicRalnoVikRecords() {
        // Mounted external storage, so saving exports the file rather than skipping that step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val save = saveScreen()
        val resolver = shadowOf(save.contentResolver)
        // With the counter at 0 the first insert gets the URI ending in /1, the URI whose output
        // stream is registered next; the export's bytes land in copy.
        resolver.setNextDatabaseIdForInserts(0)
        val copy = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse(MediaStore.Audio.Media.getContentUri("external").toString() + "/1"), copy)
        save.binding.packButton.performClick()
        waitFor { save.isFinishing }
        idle()
        // While the file is copied the progress bar has the content's place.
        assertEquals(View.VISIBLE, save.findViewById<View>(R.id.save_progress).visibility)
        assertEquals(View.INVISIBLE, save.findViewById<View>(R.id.content_layout).visibility)
        // Exactly one MediaStore row is inserted; its path, name and type are checked, and its
        // stream must hold the file's bytes exactly.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Music/RalnoVikRecords", values.getAsString("relative_path"))
        assertEquals(save.outputFile!!.name, values.getAsString("_display_name"))
        assertEquals("audio/mp3", values.getAsString("mime_type"))
        assertArrayEquals(save.outputFile!!.readBytes(), copy.toByteArray())
    }

    @Test
    fun onApi28TheExportRunsWithTheManifestsPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val save = saveScreen()
        // The permissions are those the manifest grants at API 28, kept even where an entry is
        // capped at 28.
        shadowOf(app).grantPermissions(*manifestPermissions(28))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set through reflection so the app takes its API 28 path. The finally block
        // restores the real value even if the wait fails, so later tests see the true version.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            save.binding.packButton.performClick()
            waitFor { save.isFinishing }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Nothing is asked for: the legacy MediaStore row names the file's place in Music/RalnoVikRecords.
        assertNull(shadowOf(save).lastRequestedPermission)
        assertTrue(save.isFinishing)
        val values = shadowOf(save.contentResolver).insertStatements.single().contentValues
        // On this path the inserted row names the file's location in its _data column, ending in
        // RalnoVikRecords and the file's name.
        assertTrue(values.getAsString("_data").endsWith("/RalnoVikRecords/" + save.outputFile!!.name))
    }

    @Test
    fun shareOffersTheRecordingThroughTheFileProvider() {
        val save = saveScreen()
        save.binding.shareButton.performClick()
        // Share starts a chooser that wraps the SEND intent; the inner intent is read from
        // EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/mp3", send.type)
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.calnebex.ralnovik.provider", uri.authority)
        // The provider serves the recording under that URI.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(save.outputFile!!.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(save.outputFile!!.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun dragOnThePlaytimeBarSeeksThePlayingRecording() {
        val save = saveScreen()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(save.outputFile!!.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        save.binding.playButton.performClick()
        waitFor(3000L) { PackPreviewPlayer.mediaPlayer.isPlaying }
        idle()
        // Playing (RenderCompleteAction): the playtime bar has the title's place.
        val playtime = save.findViewById<PlaytimeLayout>(R.id.dockUsersMovieView)
        assertEquals(View.GONE, save.binding.fileNameText.visibility)
        val bar = PlaytimeLayout.progressBarOf(playtime)
        val drag = shadowOf(bar).onSeekBarChangeListener
        // The drag is replayed through the bar's listener in the order a finger gives it: start,
        // progress at half, stop.
        drag.onStartTrackingTouch(bar)
        bar.progress = bar.max / 2
        drag.onProgressChanged(bar, bar.max / 2, true)
        drag.onStopTrackingTouch(bar)
        idle()
        // Half of the 60,000 ms file is 30,000 ms; the extra 500 ms allows for playback moving on
        // before the position is read.
        assertTrue(PackPreviewPlayer.mediaPlayer.currentPosition in 30_000..30_500)
        assertEquals("0:30", PlaytimeLayout.timeTextOf(playtime).text.toString())
        // The player's stop event pops the play button back (ResetCheckedAction).
        PackPreviewPlayer.stop()
        idle()
        assertFalse(save.binding.playButton.isChecked)
    }

    /** A swipe leftwards across the grid, with a frame drawn before (the grid learns its scroll range in drawing) and after. */
    private fun swipe(grid: PatternRecycler) {
        // Bitmap.createBitmap rejects a zero width or height, so the grid must be laid out before
        // swipe is called.
        val frame = { grid.draw(Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888))) }
        frame()
        // The finger moves from 90% to 10% of the width, a leftward drag that brings later steps
        // into view.
        press(grid, grid.width * 0.9f, grid.height / 2f, toX = grid.width * 0.1f)
        idle(100L)
        frame()
    }

    /** A press at [fraction] of a seek bar's track. */
    private fun pressBar(bar: SeekBar, fraction: Float) =
        press(bar, bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction, bar.height / 2f)

    @Test
    fun theSelectorPicksAPatternOfTheSelectedGroup() {
        val main = openMain()
        // Group 1 is chosen before the sheet opens, so the selector lists that group's patterns,
        // starting with "Bass 1".
        main.binding.groupSelector.getChildAt(1).performClick()
        main.binding.actionButton.performClick()
        idle(500L)
        val selector = main.binding.firstSheet.binding.patternGroup
        assertEquals("Bass 1", (selector.getChildAt(0) as TextView).text.toString())
        // The third label: Bass 3 is the engine's pattern 6 (group 1), shown under its own name.
        press(selector, selector.width * 2.5f / selector.childCount, selector.height / 2f)
        assertEquals(2, selector.selectIndex)
        assertEquals(6, Audio.getSelectedPattern())
        assertEquals("Bass 3", (selector.getChildAt(2) as TextView).text.toString())
    }

    @Test
    fun afterALongPressedStepTheGridScrollsAgain() {
        val main = openSheet()
        val grid = main.binding.firstSheet.cellsMap
        // The hold below needs a set step, so the step is set first if it is not.
        if (!cell(grid, 0, 1).expanded) pressCell(grid, 0, 1)
        // A hold on a set step opens its six slots and holds the grid still.
        pressCell(grid, 0, 1, holdMs = 400L)
        assertTrue(grid.draggedCell === cell(grid, 0, 1))
        // A press away from it ends the drag; a swipe then scrolls towards the plus cell.
        pressCell(grid, 3, 6)
        assertEquals(null, grid.draggedCell)
        swipe(grid)
        // A positive scroll offset shows that the swipe moved the grid once the drag had ended.
        assertTrue(grid.scrollParams.offset > 0f)
    }

    @Test
    fun thePatternSpeedPopupShowsItsBarsAtTheirSizeAndTakesTouches() {
        val main = openSheet()
        main.binding.firstSheet.binding.settingsButton.performClick()
        idle()
        latestPopup().contentView.findViewById<View>(R.id.setting_linear).performClick()
        idle()
        val speed = latestPopup()
        val density = app.resources.displayMetrics.density
        // The popup's content is 260 dp wide, converted to pixels with the screen density.
        assertEquals((260 * density).toInt(), speed.contentView.width)
        val bar = speed.contentView.findViewById<LinearLayout>(R.id.setting_linear).children
            .filterIsInstance<LinearLayout>().first().getChildAt(1) as SeekBar
        assertTrue(bar.width > 150 * density)
        pressBar(bar, 0.75f)
        // The asserted speeds put 1x at the middle of the track: 0.25 of it gives 0.625x, 0.75
        // gives 1.5x and the end 2x.
        assertEquals(1.5f, Audio.getSoundSpeed(0), 0.05f)
    }

    @Test
    fun theVoiceSpeedBarsSetTheVoicesSpeeds() {
        val main = openMain()
        main.binding.voiceButton.performClick()
        idle(500L)
        main.binding.secondSheet.findViewById<View>(R.id.speed_layout).performClick()
        idle()
        val bars = latestPopup().contentView.findViewById<LinearLayout>(R.id.speed_layout).children
            .filterIsInstance<LinearLayout>().map { it.getChildAt(1) as SeekBar }.toList()
        // One bar for each of the four voices, A to D.
        assertEquals(4, bars.size)
        // Voice A is free: its speed is set; with no take the bar goes back to 1x and says so.
        pressBar(bars[0], 0.25f)
        assertEquals(0.625f, Audio.getSoundSpeed(0), 0.05f)
        assertEquals(app.getString(R.string.voice_slot_empty, 'A'), ShadowToast.getTextOfLatestToast())
        // With no take in slot A the speed is still set, but a toast names the empty slot and the
        // bar returns to its middle.
        assertEquals(bars[0].max / 2, bars[0].progress)
        // Voices B-D need premium: the bar snaps back to 1x.
        pressBar(bars[1], 1f)
        assertEquals(1.0f, Audio.getSoundSpeed(1))
        assertEquals(bars[1].max / 2, bars[1].progress)
    }

    @Test
    fun theVoiceGridTogglesStepsOnTheRowThatHoldsATakeAndItsPlusCellAsksForTheAd() {
        // Only the microphone permission is granted, which is enough to record a take.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        connectDevice()
        val main = openMain()
        val slotA = openVoiceSlotA(main)
        slotA.findViewWithTag<View>("recordButton").performClick()
        Thread.sleep(100L)
        slotA.findViewWithTag<View>("recordButton").performClick()
        idle()
        // The stop press queued SaveVoiceActivity's start; clearing the queue lets nextStarted
        // below find the ad's intent.
        drain()
        val grid = main.binding.secondSheet.binding.patternRecycler
        // Row A holds the take: its step 6 toggles. Row B has none: its step 1 does not.
        pressCell(grid, 0, 5)
        assertTrue(Audio.getPadRecordState(0, 5))
        pressCell(grid, 1, 0)
        assertFalse(Audio.getPadRecordState(1, 0))
        // The plus cell asks for the rewarded ad as the pattern sheet's does; its answer extends this grid.
        repeat(6) { swipe(grid) }
        val content = PatternRecycler.unwrapRecycler(grid)
        // The plus cell sits right after the content, so its middle in view coordinates is the
        // content's width, less the scroll offset, plus half the cell's width.
        press(grid, content.width - grid.scrollParams.offset + grid.plusCell.width / 2, grid.height / 2f)
        val adIntent = nextStarted()!!
        assertEquals(AdLoadingActivity::class.java.name, adIntent.component!!.className)
        shadowOf(main).receiveResult(adIntent, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(64, steps(grid))
    }

    /**
     * Each read pops one intent, so the loop ends once the start queue is empty.
     */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }

    @After
    fun restore() {
        // The preview player and the saved flag outlive a test's activities, so both are reset for
        // the next test.
        PackPreviewPlayer.stop()
        SaveAudioFileActivity.audioSaved = false
    }
}
