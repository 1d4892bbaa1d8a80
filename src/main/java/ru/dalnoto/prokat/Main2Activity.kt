/*
 * Hosts a rental timer screen that keeps a list of cars, counts each started car down once a
 * second, settles each finished ride and sounds an alarm until timers are cleared. A
 * self-reposting Handler drives updateCarsList, which calls payProcat for finished cars and
 * playAlarmSound for the looping alarm. The car list and settings live in SharedPreferences, with
 * the list stored as Gson JSON, and fragments are switched through FragmentsManager. On pause, the
 * shortest running timer is handed to CarsBroadcastReceiver; on restart, timers are recomputed
 * from wall-clock start times. The activity also shows over the lock screen, and an optional admin
 * password panel guards fragment 1.
 */
package ru.dalnoto.prokat

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pub.devrel.easypermissions.EasyPermissions

import ru.dalnoto.prokat.model.Car
import ru.dalnoto.prokat.model.MessageEvent
import ru.dalnoto.prokat.model.MessageTarget
import ru.dalnoto.prokat.model.SoundItem
import ru.dalnoto.prokat.ui.ani.InvalidAnimation
import ru.dalnoto.prokat.ui.base.FragmentsManager
import ru.dalnoto.prokat.utils.CarsBroadcastReceiver
import ru.dalnoto.prokat.utils.SoundsManager

import timber.log.Timber

import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class Main2Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Each msg_GAME_TIMER_FIRE message posts the next one a second later before doing its work, so
     * the tick repeats for as long as messages are delivered.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                msg_GAME_TIMER_FIRE -> {
                    sendEmptyMessageDelayed(msg_GAME_TIMER_FIRE, 1000)
                    // Passing -1 takes one second off every running timer per tick.
                    updateCarsList(-1);
                    // workCounter drops by one each tick; once it reaches zero, every tick that
                    // finds another fragment showing switches back to fragment 3.
                    if ((--workCounter <= 0) && (FragmentsManager.curFragment != 3)) {
                        FragmentsManager.changeContentFragment(3)
                    }
                }
            }
        }
    }

    /**
     * Wraps the base context with Calligraphy so that its font settings apply to views inflated in
     * this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    fun setupDefaultFont() {
        val config = CalligraphyConfig.Builder().build()
        CalligraphyConfig.initDefault(config)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored from a saved state (rotation, process restore): FragmentsManager
        // makes each screen anew below, and a restored car dialog would have no car.
        super.onCreate(null)
        setContentView(R.layout.activity_main2)
        // Registration lets onMessageEvent receive posts on the main thread; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        // The window flags and the keyguard call together let the screen turn on and show this
        // activity without unlocking first.
        keyGuardLock()
        // settings and editor must be assigned before loadCarsList and the preference reads below,
        // which use them.
        settings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        editor = settings.edit()
        initSound()
        showStatusBar(false)
        // The bind must come before clPassword is touched and before toolbar is passed to the
        // drawer toggle.
        ButterKnife.bind(this)
        clPassword.visibility = View.GONE
        if (!EasyPermissions.hasPermissions(this, *galleryPermissions)) {
            val string = resources.getString(R.string.main_permissions_required)
            EasyPermissions.requestPermissions(this, string, 101, *galleryPermissions)
        }
        // Although the delay is 0, the first tick runs on this thread's looper after onCreate
        // returns, so carsList is already loaded when updateCarsList first runs.
        mHandler.sendEmptyMessageDelayed(msg_GAME_TIMER_FIRE, 0)
        loadCarsList()
        // Every running ride is reset when the activity is created, so timers never resume across
        // a fresh start.
        clearCarsList()
        alarmSoundNum = settings.getInt(Main2Activity.PREF_ALARM_NUM, 0)
        // A ride lasting maxCancelTime seconds or less is counted as a cancel in payProcat; the
        // default is 120.
        maxCancelTime = settings.getInt(Main2Activity.PREF_CANCEL_TIME, 120)
        enableBlink = settings.getBoolean(Main2Activity.PREF_BLINKING, false)
        longClick = settings.getBoolean(Main2Activity.PREF_LONG_CLICK, false)
        workCounter = settings.getInt(Main2Activity.PREF_COUNTER, Constants.WORK_COUNTER_DEF)
        currency = settings.getString(Main2Activity.PREF_CURRENCY, getString(R.string.settings_currency_default))
        FragmentsManager.Init(this, R.id.fragmentContainer)
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_MAIN)
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view ->
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_START)
        }

        toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Returning from the background first rebuilds the timers from the clock, then
     * updateCarsList(0) settles finished cars and sets the alarm without taking off another
     * second.
     */
    override fun onRestart() {
        super.onRestart()
        updateCarsListForReceiver()
        updateCarsList(0)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // The result is -1 when no car is started; that value is passed on unchanged.
        val minTimer: Int = findMinCarsTimer()
        carsBroadcastReceiver.setOnetimeTimer(this, minTimer)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mHandler.removeMessages(msg_GAME_TIMER_FIRE)
    }

    /**
     * Back is handled in priority order: close the password panel, else close the drawer, else let
     * the current fragment consume it, and finish only if it does not.
     */
    override fun onBackPressed() {
        if (Timber.treeCount() > 0) {
            Timber.d("Main2Activity.onBackPressed")
        }
        if (clPassword.visibility == View.VISIBLE) {
            clPassword.visibility = View.GONE
        } else if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START);
        } else {
            val fragm = FragmentsManager.getFragment(curFragmentIdx)
            // When no fragment is found, nothing happens and the activity stays open.
            if (fragm != null) {
                if (!fragm.onBackPressed())
                    super.onBackPressed()
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_admin -> {
                // A stored password that is not empty means the panel must be passed before
                // fragment 1 opens; otherwise fragment 1 opens directly.
                val pass = settings.getString(Main2Activity.PREF_ADMIN_PASS, "")
                if (pass.length > 0) {
                    clPassword.visibility = View.VISIBLE
                    edPassword.setText("")
                } else {
                    FragmentsManager.changeContentFragment(FragmentsManager.FRM_ADMIN)
                }
            }
            R.id.nav_close -> {
                 findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START);
            }
        }
        // The drawer is closed for every item, so nav_close needs no extra handling.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START);
        return true
    }

    fun onOverlayClick(view: View) {
        clPassword.visibility = View.GONE
    }

    /**
     * A match opens fragment 1 and hides the panel; a mismatch plays the invalid animation on
     * clBox and leaves the panel open for another try.
     */
    fun onPasswordOkClick(view: View) {
        val pass = settings.getString(Main2Activity.PREF_ADMIN_PASS, "")
        if (edPassword.text.toString() == pass) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_ADMIN)
            clPassword.visibility = View.GONE
        } else {
            val anim = AnimationUtils.loadAnimation(this, R.anim.invalid)
            InvalidAnimation(clBox, anim, 2)
        }
    }


    // запускается в началое работы OnCreate
    fun initSound() {
        // Loads all five alarm sounds up front so that playSound can later use any of the entries
        // in soundsArray.
        sndm = SoundsManager(this)
        sndm!!.loadSound(Constants.SND_ALARM1)
        sndm!!.loadSound(Constants.SND_ALARM2)
        sndm!!.loadSound(Constants.SND_ALARM3)
        sndm!!.loadSound(Constants.SND_ALARM4)
        sndm!!.loadSound(Constants.SND_ALARM5)
    }

    // читаем список сохранённых автомобилей
    fun loadCarsList() {
        // A missing key means first launch, so a default list is created and saved; otherwise the
        // saved JSON replaces the list.
        val strPref = settings.getString(PREF_CARS_LIST, null)
        if (strPref == null) {
            initCarsList()
        } else {
            val gson = Gson()
            val type = object : TypeToken<ArrayList<Car>>() {}.type
            carsList = gson.fromJson(strPref, type)
        }
    }

    fun showStatusBar(show: Boolean) {
        if (show) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer from being swiped open; passing false restores
     * normal swiping.
     */
    fun lockNavigationDrawer(block: Boolean) {
        if (block) {
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful gallery pick with a returned Intent is handled; other results are
        // ignored.
        if (requestCode == Main2Activity.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            val selectedImage = data.data
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            // Reads the file path from the MediaStore DATA column of the first row and posts it to
            // the DialogFragment target.
            val cursor = contentResolver.query(selectedImage!!, filePathColumn, null, null, null)!!
            cursor.moveToFirst();
            val columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            val picturePath = cursor.getString(columnIndex);
            cursor.close();
            EventBus.getDefault().post(MessageEvent(MessageTarget.DialogFragment, picturePath));
        }

    }

    /**
     * Any failure from the keyguard service is caught and only printed, so onCreate carries on.
     */
    fun keyGuardLock(){
        try {
            var km: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE)
                    as KeyguardManager
            var km_lock: KeyguardManager.KeyguardLock = km.newKeyguardLock("abc")
            km_lock.disableKeyguard()
        }
        catch (e: Exception ){
            e.printStackTrace()
        }
    }

    /**
     * Acquiring and then releasing a FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on
     * once without holding it awake.
     */
    fun wakeUpDevice() {
        try {
            var pm: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            var wl: PowerManager.WakeLock = pm.newWakeLock ( PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, javaClass.name);
            wl.acquire();
            wl.release();
        }
        catch ( e: Exception ){
            e.printStackTrace();
        }
    }

    // запускается при первом запуске, когда в настройках нет списка автомобилей
    fun initCarsList() {
        // Creates ten cars, passing 0 to 9 in list order, so position i holds the car built with
        // i; payProcat indexes by car.num on that basis.
        carsList = ArrayList<Car>()
        for (i in 0..9) {
            carsList.add(Car(i))
        }
        saveCarsList()
    }

    // сохраняем список автомобилей в настройки
    fun saveCarsList() {
        val gson = Gson()
        val strJson = gson.toJson(carsList)
        editor.putString(PREF_CARS_LIST, strJson).apply()
    }

    /**
     * An empty passwd leaves the stored admin password unchanged; every other value is written on
     * each call.
     */
    fun saveSettings(passwd: String,
                     alarmSoundNum: Int,
                     maxCancelTime: Int,
                     enableBlinking: Boolean,
                     longClick: Boolean,
                     currency: String) {
        if (passwd.length != 0) {
            this.saveAdminPassword(passwd)
        }
        editor.putInt(Main2Activity.PREF_ALARM_NUM, alarmSoundNum).apply()
        editor.putInt(Main2Activity.PREF_CANCEL_TIME, maxCancelTime).apply()
        editor.putBoolean(Main2Activity.PREF_BLINKING, enableBlinking).apply()
        editor.putBoolean(Main2Activity.PREF_LONG_CLICK, longClick).apply()
        editor.putString(Main2Activity.PREF_CURRENCY, currency).apply()
    }

    fun saveAdminPassword(passwd: String){
        editor.putString(Main2Activity.PREF_ADMIN_PASS, passwd).apply()
    }

    /**
     * Updates the in-memory counter that the tick decrements and persists the same value.
     */
    fun saveWorksCounter(counter: Int){
        workCounter = counter
        editor.putInt(Main2Activity.PREF_COUNTER, counter).apply()
    }

    fun clearCarsList() {
        for (car in carsList) {
            car.timer = 0
            car.start = 0
            car.started = false
        }
    }

    /**
     * Returns the smallest timer among started cars, or -1 if none are started; for example,
     * started cars at 300 and 120 give 120.
     */
    fun findMinCarsTimer(): Int {
        var minTime: Int = -1
        for (car in carsList) {
            if (car.started) {
                if (minTime < 0) {
                    minTime = car.timer
                } else if (car.timer < minTime) {
                    minTime = car.timer
                }
            }
        }
        return minTime
    }

    fun showSelectPhotoDialog() {
        if (EasyPermissions.hasPermissions(this, *galleryPermissions)) {
            pickImageFromGallery()
        } else {
            EasyPermissions.requestPermissions(this, "Access for storage", 101, *galleryPermissions)
        }
    }

    fun pickImageFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, Main2Activity.RESULT_LOAD_IMAGE);
    }

    // содержит обновление массиов при работе в приложении (колбек msg_GAME_TIMER_FIRE, раз в секунду) и в режиме "будильника" - onRestart
    fun updateCarsList(dtSec: Int) {
        var n: Int = 0
        var alarm: Boolean = false
        for (car in carsList) {
            if (car.enabled && car.started) {
                if (car.timer > 0) {
                    car.timer += dtSec;
                    n++
                } else {
                    payProcat(car.num);
                    alarm = true;
                }
            }
        }
        if (n > 0 ) {
            EventBus.getDefault().post(MessageEvent(MessageTarget.MainFragment, "update"));
        }
        playAlarmSound(alarm);
    }

    // содержит обновление массиов в режиме "будильника" - onRestart
    fun updateCarsListForReceiver() {
        for (car in carsList) {
            if (car.enabled && car.started) {
                // Remaining seconds are recomputed from wall-clock seconds; for example, time 600
                // with start 250 seconds ago gives 350, and anything below zero is clamped to 0.
                car.timer = car.time - ((System.currentTimeMillis() / 1000) - car.start).toInt()
                if (car.timer < 0) car.timer = 0
            }
        }
    }


    fun payProcat(num: Int) {

        // A finished car stays started and is visited on every tick, so the counted flag keeps it
        // from being settled more than once.
        if (!carsList[num].counted) {
            // dt is the seconds used; for example, with maxCancelTime 120, a 600-second ride that
            // runs to 0 gives dt 600 and counts as a paid ride, while dt 90 records a cancel and
            // adds 90 to timeCancels.
            val dt: Int = carsList[num].time - carsList[num].timer
            if (dt > maxCancelTime) {
                carsList[num].procatsCount++
                carsList[num].sum += carsList[num].price
                Toast.makeText(this, R.string.main_start_counted, Toast.LENGTH_SHORT).show()
            } else {
                carsList[num].cancelsCount++
                carsList[num].timeCancels += dt
                Toast.makeText(this, R.string.main_start_cancel, Toast.LENGTH_SHORT).show()
            }
        }
        carsList[num].counted = true;
        saveCarsList()
        // Writes the list and the current work counter each time this runs, even when the car was
        // already counted.
        saveWorksCounter(workCounter)
    }

    // когда у какого-либо автомобиля вышло время - звучит, иначе останавливаем
    fun playAlarmSound(alarm: Boolean) {
        // A streamId of 0 means nothing is playing: an alarm starts one looping stream only if
        // none is running, and no alarm stops it and resets the id.
        if (Timber.treeCount() > 0) Timber.d("Main2Activity.playAlarmSound "+alarm)
        if (alarm) {
            // alarmSoundNum indexes soundsArray, so it must stay within 0 to 4.
            if (streamId == 0) streamId = sndm!!.playSound(soundsArray[alarmSoundNum].resid, true)
        } else {
            if (streamId != 0) {
                sndm!!.stopSound(streamId)
                streamId = 0
            }
        }
    }

    // пингуем мой тГ-канал с инфо на который подключились
    fun pingMyTg(str: String) {

        // Sends a POST to Constants.tgPing with str appended, ignores the response and shows any
        // error as a Toast.
        val scReq = object : StringRequest(Request.Method.POST, Constants.tgPing+str,
                Response.Listener<String> { },
                Response.ErrorListener { error ->
                    Toast.makeText(this@Main2Activity, "Error: $error", Toast.LENGTH_SHORT).show()
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["charset"] = "UTF-8"
                params["Content-Type"] = "text/html"
                return params
            }
        }.also { queue.add(it) }
    }

    /**
     * Events for the Activity target are received and logged, but that branch takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (Timber.treeCount() > 0) {
            Timber.d("Main2Activity.onMessageEvent "+event.message);
        }
        when ( event.target ) {
            MessageTarget.Activity -> {

            }
            else -> {}
        }

    }

    companion object {
        const val CLASS_NAME = "Main2Activity"
        const val APP_PREFERENCES = "pref_procat"
        const val PREF_ALARM_NUM = "pref_alarm_num"
        const val PREF_CANCEL_TIME = "pref_cancel_time"
        const val PREF_BLINKING = "pref_blinking"
        const val PREF_LONG_CLICK = "pref_long_click"
        const val PREF_CARS_LIST = "pref_cars_list"
        const val PREF_ADMIN_PASS = "pref_admin_pass"
        const val PREF_COUNTER = "pref_counter"
        const val PREF_CURRENCY = "pref_currency"

        /**
         * msg_GAME_TIMER_FIRE is a Handler message code and RESULT_LOAD_IMAGE is a request code,
         * so sharing the value 1 does not clash.
         */
        const val msg_GAME_TIMER_FIRE = 1
        const val RESULT_LOAD_IMAGE = 1
    }

    /**
     * Seconds of ticking left before fragment 3 is forced back on screen; it is loaded from
     * PREF_COUNTER and written by saveWorksCounter.
     */
    var workCounter: Int = 0
    var alarmSoundNum: Int = 0
    var maxCancelTime: Int = 0
    var enableBlink: Boolean = false
    var longClick: Boolean = false
    /**
     * Id of the looping alarm stream, where 0 means no alarm is playing.
     */
    var streamId: Int = 0
    var sndm: SoundsManager? = null
    lateinit var settings: SharedPreferences
    lateinit var carsList: ArrayList<Car>
    lateinit var editor: SharedPreferences.Editor
    /**
     * Checked in onCreate and in showSelectPhotoDialog, with request code 101 in both places.
     */
    val galleryPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.WAKE_LOCK)
    lateinit var toggle: ActionBarDrawerToggle

    @BindView(R.id.clBox)
    lateinit var clBox: View

    @BindView(R.id.clPassword)
    lateinit var clPassword: View

    @BindView(R.id.edPassword)
    lateinit var edPassword: EditText

    @BindView(R.id.toolbar)
    lateinit var toolbar: Toolbar

    @BindView(R.id.overlay)
    lateinit var overlay: TextView

    //// fragments
    var curFragmentIdx = FragmentsManager.FRM_NONE

    var currency: String = ""

    /**
     * Receives the shortest running timer in onPause through setOnetimeTimer.
     */
    var carsBroadcastReceiver: CarsBroadcastReceiver = CarsBroadcastReceiver()

    // One request queue, made at the first ping, serves every ping of this activity.
    private val queue by lazy { Volley.newRequestQueue(this) }

    // хранилище звуков для будильника
    val soundsArray: ArrayList<SoundItem> = arrayListOf(
            SoundItem("Sound 1", Constants.SND_ALARM1),
            SoundItem("Sound 2", Constants.SND_ALARM2),
            SoundItem("Sound 3", Constants.SND_ALARM3),
            SoundItem("Sound 4", Constants.SND_ALARM4),
            SoundItem("Sound 5", Constants.SND_ALARM5)
    )
}
