package com.dp.sleeptimer

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Opened by the service after do-not-disturb is set at the timer's end; it shows nothing and
 * closes itself.
 */
class dist : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
