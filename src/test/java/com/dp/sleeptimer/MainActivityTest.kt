package com.dp.sleeptimer

import android.view.View
import android.widget.NumberPicker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun launchShowsFirstScreenUntilOverlayIsGrantedAndPickerShowsLastTime() {
        var activity = Start.launch().get()
        assertEquals(listOf(true, false), listOf(visible(activity, R.id.startView), visible(activity, R.id.mainView)))
        var picker = activity.findViewById<NumberPicker>(R.id.timeBar)
        assertEquals(listOf(1, 180, 30), listOf(picker.minValue, picker.maxValue, picker.value))

        ShadowSettings.setCanDrawOverlays(true)
        App.prefs.setString("lastTime", "500")
        activity = Start.launch().get()
        assertEquals(listOf(false, true), listOf(visible(activity, R.id.startView), visible(activity, R.id.mainView)))
        picker = activity.findViewById(R.id.timeBar)
        assertEquals(180, picker.value)
    }
}
