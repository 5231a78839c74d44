/*
 * Robolectric tests for the menu's projects page, its profile page, the rename screen and the
 * rating popup. A Before step gives the shadow connectivity manager an internet capability.
 * recording() plants small MP3 files under filesDir/audio, with shadow album metadata and a
 * 120-second length, and projectsPage() opens MenuActivity on its projects tab and polls until one
 * named row shows per file. Playback tests drive the shared PackPreviewPlayer through row buttons
 * and the seek bar; popup tests click a row's menu and act on the latest popup window. Profile
 * tests drain started intents before each click, and restore stops the player and resets the prefs
 * and static flag the tests touch.
 */
package com.calnebex.ralnovik.menu

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.PackPreviewPlayer
import app.billing.AppPrefs
import app.popup.AnchoredPopup
import com.google.android.play.core.review.testing.FakeReviewManager
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AboutActivity
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.activities.SettingsActivity
import com.calnebex.ralnovik.activities.RenameFileActivity
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.RenderPlayerItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The projects page, the profile page and the rename dialog, on the menu the app opens. */
@RunWith(RobolectricTestRunner::class)
class ProjectsProfileTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Recomputed on each use from the current application's files directory; it is the folder the
     * projects page lists and the rename writes into.
     */
    private val audio: File get() = File(app.filesDir, "audio")

    @Before
    fun device() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A new capabilities object with internet added, set on the active network, so code that
        // checks for a connection sees one during these tests.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The app's prefs and statics outlive a test: put back the ones these tests change. */
    @After
    fun restore() {
        // The preview player is static and shared; stopping it keeps a track from one test from
        // showing up in the next test's currentId and isPlaying checks.
        PackPreviewPlayer.stop()
        AppPrefs.reviewShown.set(false)
        AppPrefs.projectsTipShown.set(false)
        AppPrefs.tutorialRun.set(true)
        AppPrefs.tutorialLevel.set(0)
        AppPrefs.effectsPanelTipShown.set(false)
        // A static field, reset along with the prefs because it also persists between tests.
        com.calnebex.ralnovik.activities.SaveAudioFileActivity.audioSaved = false
    }

    /** A saved recording as SaveAudioFile leaves it: an MP3 under filesDir/audio tagged with its pack (album). */
    private fun recording(name: String, pack: String = "Sahara"): File {
        // The bytes only need to exist, and 64 of them give the size the share test expects; the
        // album and duration for this path come from the shadows registered below.
        val file = File(audio.apply { mkdirs() }, name).apply { writeBytes(ByteArray(64)) }
        // The album tag is registered for this exact absolute path; the row reads it as the
        // recording's pack.
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_ALBUM, pack)
        // A length of 120,000 ms with no preparation delay; the seek test depends on it, since
        // half the bar should land near 60,000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(120_000, 0))
        return file
    }

    /**
     * Polls for up to 5000 ms, idling the main looper and sleeping 10 ms each pass so background
     * threads can post their results. A final idle runs anything posted after the last check. It
     * never fails on timeout; the assertion that follows does.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the menu and its projects tab, and waits for the rows of [count] recordings. */
    private fun projectsPage(count: Int): Pair<MenuActivity, RecyclerView> {
        // The controller is kept so the rename test can later pause and resume this same menu.
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().also { controller = it }.get()
        menu.findViewById<View>(R.id.nav_projects).performClick()
        // The second pager page is a FrameLayout holding the list at index 0 and, at index 1, the
        // placeholder the empty-state tests check.
        val list = (menu.getPackAdapter().pages[1] as FrameLayout).getChildAt(0) as RecyclerView
        // Waits for both the row count and a non-empty name in every row, since a row can be laid
        // out before its name is set.
        idleUntil { list.childCount == count && rows(list).all { it.findViewById<TextView>(R.id.file_name).text.isNotEmpty() } }
        return menu to list
    }

    /**
     * Set only inside projectsPage, so reading it in a test that never called projectsPage throws.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MenuActivity>

    /**
     * Covers only the child views the list has laid out, each cast to RenderPlayerItem.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) as RenderPlayerItem }

    /**
     * first throws when no laid-out row has that name, so calling this alone asserts that the row
     * exists.
     */
    private fun rowNamed(list: RecyclerView, name: String) =
        rows(list).first { it.findViewById<TextView>(R.id.file_name).text.toString() == name }

    @Test
    fun projectsPageListsRecordingsAndPlaysStopsSeeks() {
        recording("beat one.mp3")
        recording("beat two.mp3")
        val (_, list) = projectsPage(2)
        // Each row read its file's metadata: the name without extension and the pack (open arrow shown).
        val row = rowNamed(list, "beat one")
        // Visible here because the file carries an album tag.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.open_arrow).visibility)

        val play = row.findViewById<PlayableButton>(R.id.play_button)
        play.performClick()
        // Playback starts asynchronously, so the shared player is polled until it reports playing.
        idleUntil { PackPreviewPlayer.mediaPlayer.isPlaying }
        // currentId is the file name with its extension, while the row shows the name without it.
        assertEquals("beat one.mp3", PackPreviewPlayer.currentId)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.playtime).visibility)
        // While a row plays, the playtime view takes the place of the name.
        assertEquals(View.GONE, row.findViewById<View>(R.id.file_name).visibility)

        // Dragging the playtime bar to the middle seeks the player there.
        val bar = row.findViewById<SeekBar>(R.id.playtimeSeekBar)
        // Calls the registered listener directly with fromUser true, as a drag would. On the
        // 120,000 ms track, max/2 should map to about 60,000 ms, hence the 60,000..61,000 window.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, bar.max / 2, true)
        shadowOf(Looper.getMainLooper()).idle()
        val position = PackPreviewPlayer.mediaPlayer.currentPosition
        assertTrue("at $position", position in 60_000..61_000)

        // A second click on the same button stops the player and brings the name back.
        play.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PackPreviewPlayer.mediaPlayer.isPlaying)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.file_name).visibility)
    }

    @Test
    fun startingAnotherRowStopsTheFirstOnScreenToo() {
        recording("beat one.mp3")
        recording("beat two.mp3")
        val (_, list) = projectsPage(2)
        val one = rowNamed(list, "beat one")
        val two = rowNamed(list, "beat two")
        one.findViewById<View>(R.id.play_button).performClick()
        idleUntil { PackPreviewPlayer.mediaPlayer.isPlaying }
        // Starting the second row has to reset the first row's view as well, not only switch the
        // shared player.
        two.findViewById<View>(R.id.play_button).performClick()
        // The first row's name reappearing is the sign that its view was reset.
        idleUntil { one.findViewById<View>(R.id.file_name).visibility == View.VISIBLE }
        assertEquals("beat two.mp3", PackPreviewPlayer.currentId)
        assertFalse(one.findViewById<PlayableButton>(R.id.play_button).isChecked)
        assertEquals(View.GONE, one.findViewById<View>(R.id.playtime).visibility)
        // One tap plays the first row again.
        one.findViewById<View>(R.id.play_button).performClick()
        idleUntil { PackPreviewPlayer.currentId == "beat one.mp3" }
        assertEquals("beat one.mp3", PackPreviewPlayer.currentId)
    }

    @Test
    fun recordingsOfTheOldMusicFolderMoveToTheProjectsPage() {
        audio.mkdirs()
        // The only recording at the start sits in the app's external Music folder, not in the
        // audio folder.
        val old = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC), "old beat.mp3").apply { writeBytes(ByteArray(8)) }
        val (_, list) = projectsPage(1)
        rowNamed(list, "old beat")
        // Moved rather than copied: the file is gone from the Music folder and present under audio
        // with the same name.
        assertFalse(old.exists())
        assertTrue(File(audio, "old beat.mp3").exists())
    }

    @Test
    fun emptyProjectsPageShowsPlaceholder() {
        // With no recordings, projectsPage returns once the list has no children.
        val (menu, list) = projectsPage(0)
        val placeholder = (menu.getPackAdapter().pages[1] as FrameLayout).getChildAt(1)
        assertEquals(View.VISIBLE, placeholder.visibility)
        // The empty list is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.visibility)
    }

    private fun popupButton(row: RenderPlayerItem, id: Int): View {
        // Opens the row's overflow menu; the popup is taken from the shadow application's latest
        // popup window, and isShowing is asserted before any of its buttons are used.
        row.findViewById<View>(R.id.render_menu_image_view).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        return popup.contentView.findViewById(id)
    }

    @Test
    fun rowPopupSharesThroughFileProvider() {
        recording("shared.mp3")
        val (menu, list) = projectsPage(1)
        popupButton(rowNamed(list, "shared"), R.id.share_button).performClick()
        // Sharing goes through a chooser that wraps the send intent.
        val chooser = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI under the app's provider authority with an audio path, not a
        // raw file path.
        assertEquals("content://com.calnebex.ralnovik.provider/audio/shared.mp3", uri.toString())
        // The provider serves the recording itself to the receiving app.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(64L, it.getLong(it.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)))
        }
    }

    @Test
    fun rowPopupDeleteRemovesFileAndShowsEmptyState() {
        val file = recording("gone.mp3")
        val (menu, list) = projectsPage(1)
        popupButton(rowNamed(list, "gone"), R.id.delete_button).performClick()
        // Waiting for the list to turn INVISIBLE covers both the removal of the row and the switch
        // to the empty state.
        idleUntil { list.visibility == View.INVISIBLE }
        assertFalse(file.exists())
        assertEquals(View.VISIBLE, (menu.getPackAdapter().pages[1] as FrameLayout).getChildAt(1).visibility)
    }

    @Test
    fun renameFromPopupAddsCounterOnClashAndSanitises() {
        // taken.mp3 exists first, so renaming old to "taken" clashes with an existing file.
        recording("taken.mp3")
        val file = recording("old.mp3")
        val (menu, list) = projectsPage(2)
        popupButton(rowNamed(list, "old"), R.id.rename_button).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(RenameFileActivity::class.java.name, intent.component!!.className)

        // The captured intent is fed into a real RenameFileActivity, so the screen gets exactly
        // the extras the menu put on it.
        val rename = Robolectric.buildActivity(RenameFileActivity::class.java, intent).setup().get()
        val edit = rename.findViewById<EditText>(R.id.name_edit)
        assertEquals("old", edit.text.toString())
        // The keyboard comes up for the field, and goes when the field loses focus.
        val keyboard = shadowOf(rename.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
        // Advances looper time by 400 ms, so a keyboard request posted with a delay has run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertTrue(keyboard.isSoftInputVisible)
        edit.clearFocus()
        assertFalse(keyboard.isSoftInputVisible)
        // The sanitiser drops characters a file name can't hold and turns ':' into '-'.
        edit.setText("ta?ken")
        // The filter acts as the text is set, so the field already holds the cleaned name before
        // OK is pressed.
        assertEquals("taken", edit.text.toString())
        rename.findViewById<View>(R.id.ok_button).performClick()
        assertTrue(rename.isFinishing)
        assertFalse(file.exists())
        // Because taken.mp3 is present, the renamed file becomes "taken (1).mp3", and the existing
        // file is kept.
        assertTrue(File(audio, "taken (1).mp3").exists())
        assertTrue(File(audio, "taken.mp3").exists())

        // Back on the menu, the page lists the renamed recording.
        controller.pause().resume()
        idleUntil { rows(list).any { it.findViewById<TextView>(R.id.file_name).text.toString() == "taken (1)" } }
        rowNamed(list, "taken (1)")
    }

    /** Clicks a profile button and returns what it started (the menu's own start-up intents are drained first). */
    private fun clickProfile(menu: MenuActivity, id: Int): Intent? {
        val host = shadowOf(RuntimeEnvironment.getApplication())
        // Pops every intent recorded so far, including those from the menu's setup, so the intent
        // returned below can only come from this click.
        while (host.nextStartedActivity != null) Unit
        // pages[2] is the profile page, and its buttons are looked up inside it.
        menu.getPackAdapter().pages[2].findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return host.nextStartedActivity
    }

    @Test
    fun profileButtonsOpenTheirScreensAndLinks() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.nav_profile).performClick()
        assertEquals(SettingsActivity::class.java.name, clickProfile(menu, R.id.profile_settings)!!.component!!.className)
        assertEquals(AboutActivity::class.java.name, clickProfile(menu, R.id.profile_about)!!.component!!.className)
        assertEquals(PremiumActivity::class.java.name, clickProfile(menu, R.id.profile_premium)!!.component!!.className)
        // Both premium buttons open the same screen.
        assertEquals(PremiumActivity::class.java.name, clickProfile(menu, R.id.profile_why_premium)!!.component!!.className)
        // Each link is checked by the host of its data URI only.
        val links = mapOf(
            R.id.profile_more_apps to "play.google.com", R.id.profile_vk to "vk.com",
            R.id.profile_instagram to "www.instagram.com", R.id.profile_youtube to "www.youtube.com",
            R.id.profile_tiktok to "www.tiktok.com", R.id.request_audio_pack to "example.com"
        )
        for ((id, host) in links) {
            val link = clickProfile(menu, id)!!
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals(host, link.data!!.host)
        }
    }

    @Test
    fun profileRestartsTheTutorialOnTheDefaultPack() {
        // Tutorial state is set away from its defaults, so the restart is seen to reset each of
        // the three values.
        AppPrefs.tutorialLevel.set(3)
        AppPrefs.tutorialRun.set(false)
        AppPrefs.effectsPanelTipShown.set(true)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val next = clickProfile(menu, R.id.profile_tutorial)!!
        // Not downloaded yet: the download screen first, as a tutorial run of the default pack.
        assertEquals(DownloadPack::class.java.name, next.component!!.className)
        assertEquals("Sahara", next.getStringExtra("pack"))
        assertTrue(next.getBooleanExtra("isTutorial", false))
        // The level goes back to 0, the run flag comes back on and the effects tip is marked
        // unseen.
        assertEquals(0, AppPrefs.tutorialLevel.get())
        assertTrue(AppPrefs.tutorialRun.get())
        assertFalse(AppPrefs.effectsPanelTipShown.get())
    }

    @Test
    fun ratingStarsFillUpToTheTapAndCloseThePopup() {
        AppPrefs.reviewShown.set(false)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // The rating popup the menu shows (MenuActivity's review prompt).
        val popup = menu.billingManager.value as AnchoredPopup
        // Shown by hand, anchored to the tutorial layout, so the test does not wait on the menu's
        // own trigger.
        popup.showAt(Gravity.CENTER, menu.getTutorialLayout())
        val stars = popup.contentView.findViewById<LinearLayout>(R.id.tutorial_stars)
        // Index 2 is the third star.
        stars.getChildAt(2).performClick()
        assertTrue(AppPrefs.reviewShown.get())
        // Reads the resource each star's drawable was made from; tapping the third star gives
        // three ic_star_2 followed by two ic_star_1.
        val filled = (0 until 5).map { shadowOf((stars.getChildAt(it) as ImageView).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_star_2, R.drawable.ic_star_2, R.drawable.ic_star_2, R.drawable.ic_star_1, R.drawable.ic_star_1), filled)
        // 600 ms of looper time lets the popup's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertFalse(popup.window.isShowing)
    }

    @Test
    fun fiveStarsLaunchTheInAppReview() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // Supplies review info from FakeReviewManager, so the review flow can start without the
        // Play Store service.
        menu.reviewFactory = FakeReviewManager(menu).requestReviewFlow().result
        val popup = menu.billingManager.value as AnchoredPopup
        popup.showAt(Gravity.CENTER, menu.getTutorialLayout())
        val host = shadowOf(RuntimeEnvironment.getApplication())
        // Drains intents started earlier, so the check below sees the intent the review flow
        // starts.
        while (host.nextStartedActivity != null) Unit
        // Index 4 is the fifth star, the tap that leads to the in-app review.
        popup.contentView.findViewById<LinearLayout>(R.id.tutorial_stars).getChildAt(4).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppPrefs.reviewShown.get())
        // The Play in-app review flow opens its own screen.
        assertEquals("com.google.android.play.core.common.PlayCoreDialogWrapperActivity", host.nextStartedActivity?.component?.className)
    }
}
