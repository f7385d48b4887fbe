/*
 * Builds the process-wide Settings in onCreate so any code can reach it as App.prefs.
 */
package com.dp.sleeptimer

import android.app.Application

class App : Application() {
    override fun onCreate() {
        prefs = Settings(applicationContext)
        super.onCreate()
    }

    companion object {
        lateinit var prefs: Settings
    }
}
