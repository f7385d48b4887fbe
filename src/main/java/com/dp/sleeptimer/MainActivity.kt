/*
 * Runs the main screen of a sleep timer: the user picks 1 to 180 minutes on a number picker, and
 * start() hands the value to SleepTimerService, which is both bound and started. Progress and the
 * end of the timer come back as local broadcasts that move the picker and switch the button
 * between its running and stopped states. One content view holds three layouts (start, main,
 * settings), and only visibility changes switch between them. Permission requests open system
 * screens, set a pending flag, and are settled in onResume by querying the granted state again.
 * Options are saved as "0"/"1" strings in App.prefs.
 */
package com.dp.sleeptimer

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Vibrator
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import java.text.MessageFormat

class MainActivity : AppCompatActivity() {
    /**
     * Request code passed with the device admin request; the outcome is read in onResume by asking
     * isAdminActive.
     */
    var enableResult = 1
    lateinit var deviceManger: DevicePolicyManager
    lateinit var compName: ComponentName
    /**
     * Each pending flag is 0 or 1 and is set to 1 when a system settings screen is opened, so
     * onResume knows which result to read back.
     */
    private var overlayPending = 0
    private var adminPending = 0
    private var policyAccessPending = 0
    /**
     * Read once in onCreate, only to preset the admin switch on the start screen.
     */
    private var active = false
    lateinit var vibrator: Vibrator
    private lateinit var s1:Switch
    private lateinit var s2:Switch
    private lateinit var asd:Switch
    private lateinit var lss:Switch
    private lateinit var tob:Switch
    private var sleepTimerService: SleepTimerService? = null
    private lateinit var operationBtn: Button
    private lateinit var minuteTxt: TextView
    private lateinit var timeValue: NumberPicker
    lateinit var infoCard:CardView

    /**
     * Accepts only the two actions in the companion object and ignores any other action; a missing
     * "time" extra reads as 0.
     */
    private val bc = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                timerEnd -> finished()//타이머가 끝난 경우.
                timerUpdate -> update(intent.getIntExtra("time", 0))//타이머 진행상황.
            }
        }
    }
    /**
     * When the binding connects, the activity keeps the service reference and syncs the UI with a
     * timer that may already be running. When the binding drops, the reference is cleared, so
     * start and stop calls through ?. do nothing until it connects again.
     */
    private val serviceCon = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            (service as SleepTimerService.binder).getService().let {
                sleepTimerService = it
                showTimer(it)
            }
        }
        override fun onServiceDisconnected(name: ComponentName) {sleepTimerService = null}
    }

    /**
     * Last started duration as an int, with a default of 10; finished() uses it to reset the
     * picker.
     */
    private fun getLt() = PreferenceManager.getDefaultSharedPreferences(this).getInt("lt", 10)//시간.
    private fun setLt(value: Int) = PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("lt", value).apply()

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        //설정 시작하는곳.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainView)//메인 레이아웃
        val startLayout = findViewById<ConstraintLayout>(R.id.startView) //최초시작 레이아웃
        minuteTxt=findViewById(R.id.minuteInfo);operationBtn = findViewById(R.id.sucBtn);timeValue = findViewById(R.id.timeBar)
        // The public divider property exists only from API 29, so older versions use the
        // reflection helper; a height of 0 hides the divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {timeValue.selectionDividerHeight =0}else{setDividerHeight(timeValue,0)}; timeValue.minValue = 1
        // lastTime is written by start() as a decimal string, so it parses back to the last value
        // picked.
        timeValue.maxValue = 180; timeValue.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS; timeValue.wrapSelectorWheel = false;timeValue.value = App.prefs.getString("lastTime","30").toInt()
        timeValue.setOnValueChangedListener { _, _, _ -> vibrator.vibrate(10) }
        // BIND_AUTO_CREATE creates the service if it is not running yet; the binding alone does
        // not start the timer.
        bindService(Intent(this, SleepTimerService::class.java), serviceCon, Context.BIND_AUTO_CREATE)//서비스 시작
        LocalBroadcastManager.getInstance(this).registerReceiver(bc, IntentFilter().apply { addAction(timerEnd);addAction(timerUpdate)})
        s1=findViewById(R.id.s1);s2=findViewById(R.id.s2);lss=findViewById(R.id.ls);tob=findViewById(R.id.tob); asd=findViewById(R.id.asd)//설정화면
        compName = ComponentName(this, DeviceAdmin::class.java)
        deviceManger = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        active = deviceManger.isAdminActive(compName)

        // On M and later, the start screen appears whenever overlay permission is missing. Below M
        // that permission comes with install, so s1 is fixed on, and only the "fst" flag that
        // suc() writes hides the start screen. The switches are preset before their listeners are
        // attached, so presetting them opens no settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ if (!Settings.canDrawOverlays(this)){//첫 화면 설정
            s1.isChecked = Settings.canDrawOverlays(this);s2.isChecked = active
            mainLayout.visibility = View.GONE; startLayout.visibility = View.VISIBLE }else{
            mainLayout.visibility = View.VISIBLE; startLayout.visibility = View.GONE}
        }else{s1.isChecked = true;s1.isEnabled = false
            if (App.prefs.getString("fst","o") == "x"){
                mainLayout.visibility = View.VISIBLE; startLayout.visibility = View.GONE
            }else{mainLayout.visibility = View.GONE; startLayout.visibility = View.VISIBLE} //처음실행 확인
        }

        // overlayPending stays 1 until onResume reads the overlay permission back, so each toggle
        // opens the settings screen once.
        s1.setOnCheckedChangeListener { _, _ -> if (overlayPending == 0){overlayPending = 1
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivity(intent)}}

        // Turning the switch on opens the system admin request, and the result is read in
        // onResume. Turning it off removes the admin right away, with no pending step.
        s2.setOnCheckedChangeListener { _, isChecked -> if (adminPending == 0){
            if(isChecked){
                adminPending = 1
                compName = ComponentName(this, DeviceAdmin::class.java)
                deviceManger = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName)
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "")
                startActivityForResult(intent, enableResult)
                vibrator.vibrate(10)
            }else{deviceManger.removeActiveAdmin(compName)}
        }}
    }

    /**
     * Looks for the private field by name among the declared fields and writes into it with
     * reflection. If no field matches, nothing happens, and the caught exceptions are dropped
     * without effect.
     */
    fun setDividerHeight(picker: NumberPicker, h: Int) {//구분선 높이 설정.
        val pickerFields = NumberPicker::class.java.declaredFields
        for (f in pickerFields) {
            if (f.name == "mSelectionDividerHeight") {
                f.isAccessible = true
                try {
                    f.set(picker, h)
                } catch (e: IllegalArgumentException) {
                } catch (e: Resources.NotFoundException) {
                } catch (e: IllegalAccessException) {}
                break
            }
        }
    }

    override fun onResume() {
        //사용권한 확인하는 곳.
        super.onResume()
        if(overlayPending == 1){
            // Set the switch before clearing the flag: the change fires s1's listener, which opens
            // the settings screen again only while overlayPending is 0.
            s1.isChecked = Settings.canDrawOverlays(this)
            overlayPending = 0}
        // Reached after either s2 or lss opened the admin request.
        if (adminPending == 1){
            val adminActive = deviceManger.isAdminActive(compName)
            // Both s2 and lss share adminPending, so both are updated here, before the flag is
            // cleared, so that neither listener reacts.
            s2.isChecked = adminActive;lss.isChecked = adminActive
            if (adminActive){
                // infoCard is first assigned here, so ifClose depends on this step having run with
                // the admin active.
                infoCard = findViewById(R.id.infoLayout)
                infoCard.visibility = View.VISIBLE}
            adminPending = 0}
        val notificationManager=getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The flag stays 1 until access is granted, so every later resume checks again. Setting
        // asd to true fires its listener, which checks access a second time, enables asd2 and
        // stores dist as "1".
        if (policyAccessPending == 1){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                if (notificationManager.isNotificationPolicyAccessGranted) {
                asd.isChecked = true
                policyAccessPending = 0 }
            }
        }
    }

    /**
     * The start screen closes only once the overlay switch is on; on M and later that happens only
     * after onResume has confirmed the permission. Otherwise a 100 ms buzz signals the refusal.
     */
    fun suc(view:View){
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainView)//메인 레이아웃
        val startLayout = findViewById<ConstraintLayout>(R.id.startView) //최초시작 레이아웃
        if(s1.isChecked)
        { mainLayout.visibility = View.VISIBLE; startLayout.visibility = View.GONE
            App.prefs.setString("fst","x")} else vibrator.vibrate(100)
    }
    /**
     * Android will not uninstall an app while it is an active device admin, so the admin is
     * removed before the uninstall screen opens.
     */
    fun del(view:View) {
        deviceManger.removeActiveAdmin(compName)
        val packageURI = Uri.parse("package:com.dp.sleeptimer")
        val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
        startActivity(uninstallIntent)
    }

    /**
     * Returns true only on M or later with access already granted. Otherwise it opens the access
     * settings or shows a toast, and returns false.
     */
    private fun checkNotificationPolicyAccess(notificationManager: NotificationManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted) {
                val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                startActivity(intent)
                return false
            }
        } else {
            Toast.makeText(this, "Supported from Android 6.0 or higher", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Fills the settings panel from the stored strings, then attaches listeners that write each
     * change back.
     */
    fun set(view: View) {//설정시작하는 곳!!
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainView);val settingLayout = findViewById<ConstraintLayout>(R.id.settingView)
        val adminActive=deviceManger.isAdminActive(compName);val asd2 = findViewById<CheckBox>(R.id.asd2)
        // On the first call no listeners are attached yet, so these assignments write nothing. On
        // later calls the listeners from the earlier call are still attached and fire on any
        // change.
        lss.isChecked = adminActive; tob.isChecked= App.prefs.getString("bluetooth","0") == "1"
        asd.isChecked = App.prefs.getString("dist","0") == "1";if(asd.isChecked){asd2.isEnabled = true}
        asd2.isChecked=App.prefs.getString("dist2","0") == "1";val etime=findViewById<EditText>(R.id.etime)
        etime.setText(App.prefs.getString("etime","10"))
        etime.setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Empty input puts back the stored value (default "10"). Returning false
                    // leaves the action unconsumed, so the default Done handling still runs.
                    if(etime.text.toString()!=""){ App.prefs.setString("etime",etime.text.toString())
                    }else{etime.setText(App.prefs.getString("etime","10"))} }
                return false }
        })
        mainLayout.visibility = View.GONE; settingLayout.visibility = View.VISIBLE

        // Shares adminPending with s2, so a request from either switch is settled by the same
        // onResume step.
        lss.setOnCheckedChangeListener { _, isChecked -> if (adminPending == 0){
            if(isChecked){ adminPending = 1
                compName = ComponentName(this, DeviceAdmin::class.java)
                deviceManger = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName)
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "")
                startActivityForResult(intent, enableResult)
                vibrator.vibrate(10)
            }else{deviceManger.removeActiveAdmin(compName)}
        }}

        tob.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                App.prefs.setString("bluetooth","1")}else{App.prefs.setString("bluetooth","0") }}

        val notificationManager=getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If access is missing, the listener marks the request pending and unchecks the switch.
        // That uncheck fires this listener again with false, which disables asd2 and stores dist
        // as "0", until onResume finds access granted.
        asd.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked){
                if(checkNotificationPolicyAccess(notificationManager)){
                    asd2.isEnabled = true
                    App.prefs.setString("dist","1")
                }else{policyAccessPending = 1; asd.isChecked = false}
            }else{asd2.isEnabled = false
                App.prefs.setString("dist","0")   }
        }

        asd2.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked){
                App.prefs.setString("dist2","1")
            }else{App.prefs.setString("dist2","0") }
        }
    }

    fun about(view: View){startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")))}
    fun ifClose(view:View){infoCard.visibility = View.GONE }//안내 닫는 곳.
    override fun onDestroy() {
        // Undoes the receiver registration and binding done in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bc);unbindService(serviceCon);super.onDestroy()}
    /**
     * A tag of "0" means stopped; any other tag, including none, takes the stop branch. For
     * example, with 45 on the picker, lt becomes 45 and lastTime "45", the service is started and
     * told 45, the UI locks, and a toast names 45 before the activity closes. startService keeps
     * the service alive after onDestroy unbinds it. If the binding has not connected yet, ?. skips
     * start(value).
     */
    fun start(view: View) {//시작하는 곳.
        if (operationBtn.tag == "0") {
            val value = timeValue.value
            setLt(value)
            App.prefs.setString("lastTime",value.toString())//마지막으로 저장
            startService(Intent(this, SleepTimerService::class.java))
            sleepTimerService?.start(value)
            running()
            Toast.makeText(this, MessageFormat.format(getString(R.string.mts), value.toString()), Toast.LENGTH_SHORT).show()
            finish()
        }else {sleepTimerService?.stop(); stopped()}//시작 정지 하는 곳.
    }
    fun close(view: View) {//설정 닫는 곳.
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainView);val settingLayout = findViewById<ConstraintLayout>(R.id.settingView)
        // Back from settings returns to the main layout; from the main layout it closes the
        // activity.
        if (settingLayout.visibility==View.VISIBLE){ mainLayout.visibility = View.VISIBLE; settingLayout.visibility = View.GONE
        }else finish()
    }
    private fun update(timeleft: Int) {timeValue.value = timeleft}
    /**
     * Puts the picker back to the duration last started, not the final countdown value.
     */
    private fun finished() {stopped();timeValue.value = getLt()}
    /**
     * Called on each connect, so reopening the activity during a countdown shows the time left and
     * the stop state.
     */
    private fun showTimer(service: SleepTimerService) { if (service.isRunning){ update(service.time);running()} }
    /**
     * The tag set here and in stopped() is what start() branches on, so the button text and the
     * action stay in step.
     */
    private fun running() {
        timeValue.isEnabled = false
        minuteTxt.isEnabled = false
        operationBtn.tag = "1"
        operationBtn.text = "중지"
    }

    private fun stopped() {
        timeValue.isEnabled = true
        minuteTxt.isEnabled = true
        operationBtn.tag = "0"
        operationBtn.text = "완료"
    }
    /**
     * Action names that bc filters on; any sender of these broadcasts must use the same strings.
     */
    companion object Actions {
        const val timerUpdate = "ut"
        const val timerEnd = "ft"
    }
}
