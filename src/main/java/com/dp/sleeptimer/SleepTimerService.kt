/*
 * Runs the sleep timer as a foreground service. start takes a wake lock and runs a CountDownTimer
 * with one-minute ticks; each tick refreshes the notification and broadcasts the minutes left.
 * When the countdown ends, a SoundManager fades the music out and then, on its worker thread, goes
 * home and takes audio focus. It then applies the stored bluetooth, dist and dist2 settings, locks
 * the screen and stops. extend restarts the countdown from the current minutes, while stop tears
 * everything down. onCreate must run before start, because it creates the wake lock and the
 * notifier.
 */
package com.dp.sleeptimer

import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.PowerManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import java.text.MessageFormat

import kotlin.math.roundToInt

/**
 * Bound callers drive it through binder; notification buttons arrive through onStartCommand with
 * the timerStop or timerExtend action.
 */
class SleepTimerService : Service() {
    /**
     * Hands bound callers this very instance, so they call start, extend and stop directly on the
     * service.
     */
    private val mBinder = binder()
    private lateinit var wakeLock: PowerManager.WakeLock

    private var countDownTimer: CountDownTimer? = null
    private lateinit var foregroundNotify: ForegroundNotify
    var isRunning: Boolean = false
    var soundManager: SoundManager? = null
    var time: Int = 0
    val notificationId = 15

    override fun onBind(intent: Intent): IBinder = mBinder
    /**
     * A missing or unrecognised action does nothing; the return value is Service's default start
     * mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let {
            when (it) {
                timerStop -> {
                    stop()
                }
                timerExtend -> {
                    extend()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        // A partial wake lock keeps the CPU running with the screen off, so the ticks and the fade
        // still run.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dp::wl")
        foregroundNotify = ForegroundNotify(this)
    }

    override fun onDestroy() {
        foregroundNotify.cancel(notificationId)
        // stop() has usually released the lock already, and releasing a lock that is no longer
        // held throws, which the catch absorbs.
        try {
            wakeLock.release()
        } catch(e: Exception){
        }
        super.onDestroy()
    }


    fun start(minutes: Int) {
        isRunning = true
        // The argument is in minutes: 30 gives 1,800,000 ms. The wake lock holds a minute longer,
        // through the fade-out, so stop() releases a lock that is still held.
        val milliSec = minutes * 60 * 1000
        wakeLock.acquire((minutes + 1) * 60 * 1000L)

        startForeground(notificationId, foregroundNotify.notificationBuilder.build())

        // CountDownTimer fires onTick immediately on start and then every 60,000 ms, so the first
        // minutes-left value appears at once.
        countDownTimer = object : CountDownTimer(milliSec.toLong(), 60000) {
            override fun onTick(millisUntilFinished: Long) {
                // This rounds rather than truncates, because the remaining time reported on a tick
                // falls a little short of a whole minute: 1,799,950 ms gives 29.999, which shows
                // as 30.
                time = ((millisUntilFinished.toDouble() / 60) / 1000).roundToInt()
                val s = MessageFormat.format(getString(R.string.mts), time)
                foregroundNotify.notify(notificationId, s)
                update()
            }

            override fun onFinish() {
                time = 0
                foregroundNotify.notify(notificationId, "...")
                // Fade out the music, then apply the configured end-of-timer actions
                soundManager = object : SoundManager(baseContext) {
                    // This runs on the AsyncTask worker thread once the music volume reaches 0.
                    // SoundManager restores the original volume only after this returns, so focus
                    // is taken before the sound comes back.
                    override fun onFinished() {
                        home()
                        val mNotificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        stopPlay()
                        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                        if (App.prefs.getString("bluetooth", "0") == "1") {
                            bluetoothAdapter.disable()
                        }
                        // If dist and dist2 are both "1", only alarms may interrupt. If only dist
                        // is "1", everything is silenced. The dist activity opens in both cases,
                        // and dist2 alone does nothing.
                        if (App.prefs.getString("dist", "0") == "1" && App.prefs.getString("dist2", "0") == "1") {
                            onAlarmDOD(mNotificationManager)
                            startDist()
                        } else if (App.prefs.getString("dist", "0") == "1") {
                            onDOD(mNotificationManager)
                            startDist()
                        }
                        off()
                        stop()
                    }
                }
                soundManager?.execute()
            }
        }
        countDownTimer?.start()
    }

    fun onDOD(notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        }
    }

    fun onAlarmDOD(notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        }
    }

    /**
     * The new length is the rounded minutes from the last tick plus etime, capped at 60. With 25
     * minutes left and etime 10 it restarts at 35; with 55 left it restarts at 60. During the
     * fade, time is 0, so it restarts at etime minutes, and cancelling the SoundManager restores
     * the volume.
     */
    fun extend() {
        soundManager?.cancel(true)
        var time = time + App.prefs.getString("etime", "10").toInt()
        if (time > 60) time = 60
        countDownTimer?.cancel()
        start(time)
    }

    /**
     * This cancels the fade and the countdown, then removes the notification. It tells
     * MainActivity through timerEnd before the service stops itself.
     */
    fun stop() {
        soundManager?.cancel(true)
        isRunning = false
        countDownTimer?.cancel()
        stopForeground(true)
        finished()
        stopSelf()
        wakeLock.release()
    }

    // Takes audio focus so that other players pause
    fun stopPlay() {
        // AUDIOFOCUS_GAIN with music attributes requests lasting focus; the empty listener ignores
        // any later focus changes.
        val mAudioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val attributes: AudioAttributesCompat = AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .build()
        val req = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener { }
                .setWillPauseWhenDucked(false)
                .build()

        AudioManagerCompat.requestAudioFocus(mAudioManager, req)

    }

    fun home() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as this service.
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        applicationContext.startActivity(startMain)
    }

    fun startDist() {
        val launchIntent = Intent(this, dist::class.java)
        // NEW_TASK is needed when starting from a service; CLEAR_TOP removes any activities above
        // an existing dist instance in its task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(launchIntent)
    }

    /**
     * This returns true only when DeviceAdmin is an active device admin and the screen was locked;
     * otherwise it does nothing and returns false.
     */
    fun off(): Boolean {
        var onoff = false
        val mDevicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val mCN = ComponentName(this, DeviceAdmin::class.java)
        if (mDevicePolicyManager.isAdminActive(mCN)) {
            mDevicePolicyManager.lockNow()
            onoff = true
        }
        return onoff
    }

    fun update() {
        // In-process broadcast; its "time" extra carries the minutes left.
        val intent = Intent(MainActivity.timerUpdate).putExtra("time", time)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun finished() {
        // This broadcast carries no extras; the action alone tells MainActivity the timer has
        // ended.
        val intent = Intent(MainActivity.timerEnd)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    inner class binder : Binder() {
        fun getService(): SleepTimerService {
            return this@SleepTimerService
        }
    }

    companion object Actions {
        /**
         * The actions of the notification's Stop and Extend buttons (ForegroundNotify).
         */
        const val timerStop = "SP_TIMER"
        const val timerExtend = "EX_TIMER"
    }
}
