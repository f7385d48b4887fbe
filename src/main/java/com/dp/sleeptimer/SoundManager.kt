/*
 * Fades the music stream to silence on an AsyncTask worker thread, lowering it one step every two
 * seconds. When the stream is silent, it calls the subclass's onFinished on that thread and then
 * restores the volume captured at construction. If the task is cancelled, onCancelled restores
 * that same volume.
 */
package com.dp.sleeptimer

import android.content.Context
import android.media.AudioManager
import android.os.AsyncTask

abstract class SoundManager(context: Context) : AsyncTask<Any, Unit, Any>() {
    private val aManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * This is read once, when the object is created: if the volume was 9, it goes back to 9 after
     * the fade or after a cancel.
     */
    private val oVolume = volume
    private val volume: Int
        get() = aManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun setVolume(volumeIndex: Int) {
        aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
    }

    override fun doInBackground(vararg params: Any) = runInBackground(*params)

    abstract fun onFinished()

    protected fun runInBackground(vararg params: Any) {
        // Lower the music volume one step every two seconds until muted
        while (volume != 0) {
            aManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
            Thread.sleep(2000)
        }
        onFinished()
        setVolume(oVolume)
    }

    override fun onCancelled() {
        setVolume(oVolume)
    }
}
