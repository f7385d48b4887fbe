/*
 * Runs SleepTimerService under Robolectric through start, Extend, Stop and the timer's end. The
 * main looper's clock is advanced minute by minute so the countdown ticks. A fresh service is set
 * up for each test, and Start.launch can bind an activity to that same instance. Notification
 * actions are replayed by sending their pending intents and handing the recorded intent to
 * onStartCommand. The end-of-timer fade runs on its own thread, so waitFor polls real time while
 * also draining the looper. Results are read from prefs, shadows, the notification, and the
 * service's isRunning and time.
 */
package com.dp.sleeptimer

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.widget.Button
import android.widget.NumberPicker

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test gets its own service.
     */
    private val service = Robolectric.setupService(SleepTimerService::class.java)
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * With 0 minutes this runs only the tasks already due; larger values move the clock forward so
     * countdown ticks fire.
     */
    private fun idle(minutes: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    /**
     * Returns null once the service has cancelled its notification.
     */
    private fun notification() = shadowOf(notifications).getNotification(service.notificationId)
    private fun notificationText() = shadowOf(notification()).contentText
    private fun locked() = (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /** Presses the notification's action as the phone would: its intent is delivered to the service. */
    private fun press(action: Int) {
        notification().actions[action].actionIntent.send()
        var intent = shadowOf(app).nextStartedService
        // Skips recorded service starts that carry no action, such as the plain start, until the
        // action's intent is found.
        while (intent.action == null) intent = shadowOf(app).nextStartedService
        // Robolectric only records the started service, so the intent is delivered by hand.
        service.onStartCommand(intent, 0, 1)
        idle()
    }

    /** Waits on the fade's real thread, letting the main looper run meanwhile. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Gives up after 10 s of real time, and the assertion below then fails.
        while (!condition() && System.currentTimeMillis() < end) {
            // Sleeping lets the fade thread run, and idle runs whatever it posted to the main
            // thread.
            Thread.sleep(50)
            idle()
        }
        assertTrue(condition())
    }

    @Test
    fun startStoresMinutesAndRunsForegroundCountdown() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Start.launch(service).get()
        activity.findViewById<NumberPicker>(R.id.timeBar).value = 20
        activity.findViewById<Button>(R.id.sucBtn).performClick()
        idle()

        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(app).getInt("lt", 0))
        // The chosen minutes are stored twice: as int lt in the default shared prefs and as string
        // lastTime in App.prefs.
        assertEquals("20", App.prefs.getString("lastTime", ""))
        assertEquals(SleepTimerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(service.isRunning)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The countdown runs in the foreground under a held wake lock.
        assertEquals(service.notificationId, shadowOf(service).lastForegroundNotificationId)
        assertEquals("20 minutes left", notificationText())
        assertEquals(listOf("Extend", "Stop"), notification().actions.map { it.title })
        assertEquals("20 minutes left", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reopenShowsMinutesLeftFollowsTicksAndStops() {
        service.start(5)
        idle()
        val activity = Start.launch(service).get()
        val picker = activity.findViewById<NumberPicker>(R.id.timeBar)
        val button = activity.findViewById<Button>(R.id.sucBtn)
        // While running, the picker shows minutes left and is locked, and the button's tag is "1";
        // "0" marks the idle state.
        assertEquals(listOf<Any>(5, false, "1"), listOf(picker.value, picker.isEnabled, button.tag))

        idle(1)
        // One simulated minute later the open activity follows the service's tick: 5 becomes 4.
        assertEquals(4, picker.value)
        assertEquals("4 minutes left", notificationText())

        button.performClick()
        assertFalse(service.isRunning)
        assertEquals(listOf<Any>(true, "0"), listOf(picker.isEnabled, button.tag))
    }

    @Test
    fun extendAddsEtimeCappedAtSixtyAndRestartsCountdown() {
        service.start(2)
        idle()
        press(0)
        // etime is unset, so Extend adds the default: 2 + 10 = 12.
        assertEquals(12, service.time)

        App.prefs.setString("etime", "50")
        press(0)
        // 12 + 50 = 62, capped to 60.
        assertEquals(60, service.time)
        idle(1)
        // Extend restarts the countdown: one minute later 60 becomes 59.
        assertEquals(59, service.time)
    }

    @Test
    fun stopEndsCountdownAndResetsOpenActivityToLt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lt", 7).apply()
        service.start(5)
        idle()
        val activity = Start.launch(service).get()

        press(1)
        assertFalse(service.isRunning)
        assertNull(notification())
        // After Stop the picker shows lt (7), not the 5 minutes the timer was started with.
        assertEquals(7, activity.findViewById<NumberPicker>(R.id.timeBar).value)
        assertEquals("0", activity.findViewById<Button>(R.id.sucBtn).tag)
        idle(2)
        // Two more minutes leave time at 5, so no tick runs after Stop.
        assertEquals(5, service.time)
    }

    @Test
    fun endFadesOutThenGoesHomeSilencesLocksAndRestoresVolume() {
        for (key in listOf("bluetooth", "dist", "dist2")) App.prefs.setString(key, "1")
        val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(policy).setActiveAdmin(ComponentName(app, DeviceAdmin::class.java))
        BluetoothAdapter.getDefaultAdapter().enable()
        // Volume 3 gives the fade room to lower it and sets the level to be restored afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)

        service.start(1)
        idle(1)
        waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 3 }
        // A phone's fade takes about 30 s past the timer; the wake lock still holds through it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(service.isRunning)
        // During the fade the timer has ended but the service still runs and keeps its wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The phone's fade reaches 0; Robolectric's stops lowering at 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // Restoring the original 3 is the last step of the end sequence, so the checks below
        // follow it.
        waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3 }

        val started = Start.started()
        assertTrue(started.any { it.hasCategory(Intent.CATEGORY_HOME) })
        assertTrue(started.any { it.component?.className == dist::class.java.name })
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled)
        // With both dist and dist2 on, do-not-disturb lets alarms through.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.currentInterruptionFilter)
        assertTrue(locked())
        assertFalse(service.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun endAppliesOnlyTheSettingsThatAreOn() {
        BluetoothAdapter.getDefaultAdapter().enable()
        // With volume already at 0 the fade has nothing to lower.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        App.prefs.setString("bluetooth", "0")
        App.prefs.setString("dist", "0")
        service.start(1)
        idle(1)
        waitFor { shadowOf(service).isStoppedBySelf }
        // Only the home screen opens; dist is not started because dist is off.
        assertEquals(listOf(true), Start.started().map { it.hasCategory(Intent.CATEGORY_HOME) })
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        // No admin is active here, so the screen is not locked.
        assertFalse(locked())

        App.prefs.setString("dist", "1")
        service.start(1)
        idle(1)
        // With dist on and dist2 unset, the filter becomes NONE, unlike ALARMS when dist2 is "1".
        waitFor { !service.isRunning && notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE }
    }
}
