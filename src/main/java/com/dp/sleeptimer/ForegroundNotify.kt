/*
 * Builds and posts the timer's single ongoing notification, and owns the channel it uses. On API
 * 26 and later the constructor creates a low-importance channel whose id is the app-name string,
 * the same id the lazy builder uses, so the channel exists before anything is posted. The builder
 * opens MainActivity when tapped. It also carries two buttons that deliver the timerExtend and
 * timerStop actions to SleepTimerService's onStartCommand. notify only swaps the content text on
 * that shared builder before posting it under the caller's id.
 */
package com.dp.sleeptimer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

class ForegroundNotify(context: Context) : ContextWrapper(context) {
    private val notificationManager by lazy {
        this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Both actions are built while the object is being constructed; getString already works here
     * because ContextWrapper receives its base context before these initializers run.
     */
    private val extendAction = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_add, getString(R.string.ett), getExtendIntent()).build()
    private val stopAction = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_delete, getString(R.string.stt), getStopIntent()).build()
    private val contentIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * There is one builder, reused for every post, so its title, icon, tap intent and buttons are
     * fixed here and only the content text changes. SleepTimerService also builds from it directly
     * for startForeground.
     */
    val notificationBuilder by lazy {
        NotificationCompat.Builder(this, getString(R.string.app_name)).setSmallIcon(getSmallIcon()).setContentTitle(getString(
                R.string.app_name)).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(contentIntent).addAction(extendAction).addAction(stopAction)
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val channel = NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        channel.setLightColor(Color.GREEN)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The text set here stays on the shared builder, so a later startForeground build shows the
     * last countdown text rather than an empty one.
     */
    fun notify(id: Int, contentText: String) {
        notificationBuilder.setContentText(contentText)

        val notification = notificationBuilder.build()

        notificationManager.notify(id, notification)
    }

    private fun getExtendIntent(): PendingIntent {
        val intent = Intent(this, SleepTimerService::class.java)
        intent.action = SleepTimerService.timerExtend
        // Request codes 1 and 2 keep the two PendingIntents distinct.
        return PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getStopIntent(): PendingIntent {
        val intent = Intent(this, SleepTimerService::class.java)
        intent.action = SleepTimerService.timerStop
        return PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    private fun getSmallIcon() = R.mipmap.ic_main
}
