/*
 * Tests the reminder notifications under Robolectric. An alarm planned on the application's
 * AlarmManager is fired by sending its PendingIntent, which reaches NotificationReceiver; the
 * receiver posts notification 101 and plans the next alarm. Every test starts with
 * AppPrefs.notificationsShowCount at zero, and the shown reminder count picks both the text from
 * the notification_reminders array and the delay to the next alarm. A separate test runs the
 * reminder worker through WorkManager, where the "stage" input picks the text.
 */
package com.calnebex.ralnovik.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.billing.AppPrefs
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.ralnovik.data.`Reminders$ReminderWorker`
import com.calnebex.ralnovik.ext.NotificationReceiver
import dialogs.RewardDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private lateinit var app: Application
    // Robolectric gives each activity context its own AlarmManager; the receiver plans through the application's.
    private lateinit var alarms: org.robolectric.shadows.ShadowAlarmManager
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val texts get() = app.resources.getStringArray(R.array.notification_reminders)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Each test counts shown reminders from zero, so the first fired alarm shows texts[0] and
        // two fired alarms leave the count at 2.
        AppPrefs.notificationsShowCount.value = 0
    }

    /** The host fires the pending alarm: its broadcast reaches NotificationReceiver. */
    private fun fireAlarm() {
        // nextScheduledAlarm takes the alarm off the shadow's list, so a later peek sees only the
        // alarm that the receiver plans next.
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // The broadcast is queued on the paused main looper, and idle() delivers it to the
        // receiver.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertNextAlarmIn(ms: Long) {
        // The receiver computed the trigger time a little earlier, so up to a minute less is
        // accepted: for 24 h the range is 86,340,000 to 86,400,000 ms.
        val at = alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()
        assertTrue("alarm in $at ms, expected $ms", at in ms - 60000..ms)
    }

    @Test
    fun reminderShowsCyclingTextsAndPlansTheNextIn24ThenIn48Hours() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The calls below expect this to leave an alarm aimed at NotificationReceiver.
        RewardDialog.show(app, 1000L)

        fireAlarm()
        val first = notifications.getNotification(101)
        assertEquals("BM_CHANNEL", first.channelId)
        // "android.text" is the key under which a notification keeps its body text.
        assertEquals(texts[0], first.extras.getCharSequence("android.text").toString())
        assertEquals(StartupActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
        assertNextAlarmIn(24 * 3600 * 1000L)

        fireAlarm()
        assertEquals(texts[1], notifications.getNotification(101).extras.getCharSequence("android.text").toString())
        // The second reminder moves to the next text and doubles the gap to 48 hours.
        assertNextAlarmIn(48 * 3600 * 1000L)
        assertEquals(2, AppPrefs.notificationsShowCount.value)
    }

    @Test
    fun withoutPermissionNoReminderAndNoNextAlarm() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The broadcast goes straight to the receiver with no alarm; without the permission it
        // must neither post nor plan again.
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(101))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun reminderWorkerShowsItsStageOnWorkManager() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // WorkManager keeps its work in a Room database, which refuses the main thread: plain background executors.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        val request = OneTimeWorkRequest.Builder(`Reminders$ReminderWorker`::class.java)
            .setInputData(Data.Builder().putInt("stage", 2).build()).build()
        // result.get() blocks until the request is stored, so the polling below finds its
        // WorkInfo.
        WorkManager.getInstance(app).enqueue(request).result.get()
        var state = WorkInfo.State.ENQUEUED
        val deadline = System.currentTimeMillis() + 10000
        // The loop polls the state for at most 10 s and idles the main looper each round, so
        // anything the worker posts there can run.
        while (!state.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            state = WorkManager.getInstance(app).getWorkInfoById(request.id).get().state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        val shown = notifications.getNotification(101)
        // Stage 2 picks index 2 modulo the array size: with three texts that is texts[2], with two
        // it is texts[0].
        assertEquals(texts[2 % texts.size], shown.extras.getCharSequence("android.text").toString())
        assertEquals("BM_CHANNEL", shown.channelId)
    }
}
