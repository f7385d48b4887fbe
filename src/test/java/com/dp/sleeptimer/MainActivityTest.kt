/*
 * Drives MainActivity under Robolectric through its first screen, permission switches, settings
 * screen and the buttons that open other apps. Each test reads state from view visibility, switch
 * checks, App.prefs values and the activities the screen starts. Permission grants are faked
 * through Robolectric shadows. A pause and resume then makes the screen show the new state.
 * Start.launch builds the activity and Start.started drains the started-activity queue, so each
 * check sees only the intents fired since the previous call.
 */
package com.dp.sleeptimer

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(app, DeviceAdmin::class.java)
    /**
     * Lazy, so that settings and prefs a test sets before first touching activity are already in
     * place when the activity launches.
     */
    private val controller by lazy { Start.launch() }
    private val activity by lazy { controller.get() }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun switch(id: Int) = activity.findViewById<CompoundButton>(id)
    /**
     * The switches only pick up a permission granted in the background after this pass through
     * onResume.
     */
    private fun resume() = controller.pause().resume()

    /** Clicks the shown button with this text, as its android:onClick handler is wired. */
    private fun click(text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches any view whose text contains the search text, ignoring case,
        // and hidden screens keep their buttons. The isShown filter picks the one on the visible
        // screen, and first throws if none is shown.
        found.first { it.isShown }.performClick()
    }

    @Test
    fun launchShowsFirstScreenUntilOverlayIsGrantedAndPickerShowsLastTime() {
        assertEquals(listOf(true, false), listOf(visible(R.id.startView), visible(R.id.mainView)))
        var picker = activity.findViewById<NumberPicker>(R.id.timeBar)
        // With nothing stored, the picker spans 1 to 180 and starts at 30.
        assertEquals(listOf(1, 180, 30), listOf(picker.minValue, picker.maxValue, picker.value))

        ShadowSettings.setCanDrawOverlays(true)
        App.prefs.setString("lastTime", "500")
        val again = Start.launch().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.mainView).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.startView).visibility)
        picker = again.findViewById(R.id.timeBar)
        // The stored 500 lies above the 180 maximum and shows as 180.
        assertEquals(180, picker.value)
    }

    @Test
    fun overlaySwitchOpensPermissionScreenOnceAndShowsGrantOnResume() {
        switch(R.id.s1).performClick()
        switch(R.id.s1).performClick()
        // single() fails unless the two clicks together opened exactly one screen.
        val intent = Start.started().single()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:com.dp.sleeptimer", intent.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        resume()
        assertTrue(switch(R.id.s1).isChecked)
    }

    @Test
    fun adminSwitchesRequestAdminShowStateAndRemoveIt() {
        switch(R.id.s2).performClick()
        val intent = Start.started().single()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        assertEquals(admin, intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        // Marks the admin active as if the system dialog had been accepted.
        shadowOf(policy).setActiveAdmin(admin)
        resume()
        // One granted admin turns on both the s2 and ls switches and brings up infoLayout.
        assertEquals(listOf(true, true, true), listOf(switch(R.id.s2).isChecked, switch(R.id.ls).isChecked, visible(R.id.infoLayout)))
        click("OK")
        assertFalse(visible(R.id.infoLayout))

        switch(R.id.s2).performClick()
        // Clicking s2 again while the admin is active removes it.
        assertFalse(policy.isAdminActive(admin))
        activity.set(activity.findViewById(R.id.ls))
        switch(R.id.ls).performClick()
        // With the admin gone, ls asks for it again through the same add-admin screen.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Start.started().single().action)
    }

    @Test
    fun continueNeedsOverlaySwitch() {
        click("Continue")
        // Continue with the overlay switch off only vibrates for 100 ms and stays on the first
        // screen.
        assertEquals(100L, shadowOf(activity.vibrator).milliseconds)
        assertTrue(visible(R.id.startView))

        switch(R.id.s1).isChecked = true
        click("Continue")
        assertEquals(listOf(false, true), listOf(visible(R.id.startView), visible(R.id.mainView)))
        // The default "o" makes this fail if Continue never wrote fst.
        assertEquals("x", App.prefs.getString("fst", "o"))
    }

    @Test
    fun settingsShowStoredStateAndSaveEachChange() {
        ShadowSettings.setCanDrawOverlays(true)
        App.prefs.setString("bluetooth", "1")
        App.prefs.setString("etime", "15")
        click("Settings")
        val etime = activity.findViewById<EditText>(R.id.etime)
        assertEquals(listOf(false, true), listOf(visible(R.id.mainView), visible(R.id.settingView)))
        // tob follows bluetooth "1". asd2 stays off and, below, disabled while asd is off.
        assertEquals(listOf(true, false, false, false), listOf(R.id.tob, R.id.asd, R.id.asd2, R.id.ls).map { switch(it).isChecked })
        assertEquals(listOf<Any>(false, "15"), listOf(switch(R.id.asd2).isEnabled, etime.text.toString()))

        switch(R.id.tob).performClick()
        assertEquals("0", App.prefs.getString("bluetooth", ""))
        switch(R.id.asd).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Start.started().single().action)
        // asd stays unchecked until notification policy access is actually granted.
        assertFalse(switch(R.id.asd).isChecked)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        resume()
        assertEquals(listOf(true, true), listOf(switch(R.id.asd).isChecked, switch(R.id.asd2).isEnabled))
        // The grant is picked up on resume, which also stores dist as "1".
        assertEquals("1", App.prefs.getString("dist", ""))
        switch(R.id.asd2).performClick()
        assertEquals("1", App.prefs.getString("dist2", ""))

        etime.setText("25")
        etime.onEditorAction(EditorInfo.IME_ACTION_DONE)
        etime.setText("")
        etime.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // An empty entry is rejected: both the stored etime and the field keep 25.
        assertEquals(listOf("25", "25"), listOf(App.prefs.getString("etime", ""), etime.text.toString()))

        click("Close")
        assertTrue(visible(R.id.mainView))
        // The first Close goes from settings back to the main screen; the second finishes the
        // activity.
        click("Close")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uninstallRemovesAdminAndOpensUninstallScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(policy).setActiveAdmin(admin)
        click("Settings")
        click("Uninstall")
        // Android will not uninstall a package whose device admin is active, so Uninstall removes
        // the admin before opening the delete screen.
        assertFalse(policy.isAdminActive(admin))
        val intent = Start.started().single()
        assertEquals(listOf(Intent.ACTION_DELETE, "package:com.dp.sleeptimer"), listOf(intent.action, intent.dataString))
    }

    @Test
    fun aboutOpensStorePage() {
        ShadowSettings.setCanDrawOverlays(true)
        click("Settings")
        click("About")
        val intent = Start.started().single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the store prefix is checked, not the rest of the page address.
        assertTrue(intent.dataString!!.startsWith("https://play.google.com/store/"))
    }
}
