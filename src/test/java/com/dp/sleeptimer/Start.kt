package com.dp.sleeptimer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.NumberPicker
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app under Robolectric, which plays the phone: the Application from the manifest,
 * SleepTimerService created with its binder handed to bindService, and MainActivity from the
 * launcher intent. Run by `mvn -q test -Dtest=Start`; it prints the screen that shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch().get()
        println(screen(activity.findViewById(android.R.id.content)))
    }

    companion object {
        /** Hands the service's binder to bindService, as the phone would, then opens the launcher activity. */
        fun launch(service: SleepTimerService = Robolectric.setupService(SleepTimerService::class.java)): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).setComponentNameAndServiceForBindService(
                    ComponentName(app, SleepTimerService::class.java), service.onBind(Intent()))
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
            return controller
        }

        /** The activities started since the last call, in order. */
        fun started() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

        /** The visible screen and each visible control's text and state, one a line. */
        fun screen(view: View, out: StringBuilder = StringBuilder()): String {
            if (view.visibility != View.VISIBLE) return out.toString()
            val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
            when (view) {
                is NumberPicker -> out.append("$name: ${view.value} (${view.minValue}..${view.maxValue})")
                is CompoundButton -> out.append("$name '${view.text}' ${if (view.isChecked) "on" else "off"}")
                is TextView -> out.append("$name '${view.text}'".trim())
                is ViewGroup -> if (name.endsWith("View") || name == "infoLayout") out.append("[$name]")
            }
            if (out.isNotEmpty() && out.last() != '\n') {
                out.append(if (view.isEnabled) "\n" else " (disabled)\n")
            }
            if (view is ViewGroup && view !is NumberPicker) {
                for (i in 0 until view.childCount) screen(view.getChildAt(i), out)
            }
            return out.toString()
        }
    }
}
