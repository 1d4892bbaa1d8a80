/*
 * Runs as a foreground service that wakes the screen after a delay requested over EventBus.
 * onCreate registers with the bus, stores the PowerManager in pm and posts an ongoing
 * notification. A ServiceEvent aimed at the service with "Start" queues one delayed
 * MSG_GAME_TIMER_FIRE on mHandler, and "Stop" or onDestroy drops any that are still pending. When
 * the message fires, the handler logs timer_time and calls wakeUpDevice.
 */
package ru.dalnoto.prokat.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.widget.Toast

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ru.dalnoto.prokat.Constants
import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.model.MessageTarget
import ru.dalnoto.prokat.model.ServiceEvent

class CarsService: Service() {
    lateinit var pm: PowerManager
    /**
     * Holds the delay in seconds from the last Start; only the log line reads it when the timer
     * fires.
     */
    var timer_time:Int =0;//seconds
    // One request queue, made at the first ping, serves every ping of this service.
    private val queue: RequestQueue by lazy { Volley.newRequestQueue(this) }
    companion object{
        const val CLASS_NAME = "CarsService";
        const val TIMER_INTERVAL = 1000L;
        const val MSG_GAME_TIMER_FIRE = 1
        const val SERVICE_ID = 777

    }
    /**
     * Returning null means clients cannot bind, so the service is only started.
     */
    override fun onBind(intent: Intent): IBinder?{
        timber.log.Timber.d("CarsService.onBind");
        return null;
    }
    override fun onCreate() {
        timber.log.Timber.d("CarsService.onCreate");
        // Paired with unregister in onDestroy, so the bus stops delivering to this instance once
        // it is destroyed.
        EventBus.getDefault().register(this);
        pm = getSystemService(Context.POWER_SERVICE) as PowerManager;
        Toast.makeText(this, "Служба создана", Toast.LENGTH_SHORT).show();
        val builder = Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setOngoing(true)
            .setAutoCancel(false)

        var notification: Notification
        // Notification.Builder.build() exists only from Jelly Bean on, so older releases use the
        // notification property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.notification
        } else {
            notification = builder.build()
        }
        // начинаем показывать уведомление
        startForeground(SERVICE_ID, notification)

    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        timber.log.Timber.d("CarsService.onStartCommand");
        Toast.makeText(this, "Служба запущена", Toast.LENGTH_SHORT).show();
        // START_STICKY has the system recreate the service after a kill, and onStartCommand may
        // then get a null intent, which is why intent is nullable.
        return Service.START_STICKY;
    }
    override fun onDestroy() {
        timber.log.Timber.d("CarsService.onDestroy");
        EventBus.getDefault().unregister(this);
        Toast.makeText(this, "Служба остановлена", Toast.LENGTH_SHORT).show();
        // Drops a pending fire so that no wake happens after the service is gone.
        mHandler.removeMessages(MSG_GAME_TIMER_FIRE);
        super.onDestroy();
    }


    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_GAME_TIMER_FIRE -> {
                    timber.log.Timber.d("""CarsService timer_time: ${timer_time}""");
                    wakeUpDevice()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ServiceEvent){
        if(event.target == MessageTarget.Service ){
            timber.log.Timber.d( "CarsService.onMessageEvent: ${event.message}")
            when(event.message){
                "Start" -> {
                    timer_time = event.timer;
                    // The delay is widened to Long before it is multiplied, so Start with 30 fires
                    // after 30000 ms. A second Start queues another message next to the first and
                    // does not replace it.
                    mHandler.sendEmptyMessageDelayed(MSG_GAME_TIMER_FIRE, timer_time.toLong()*1000);
                }
                "Stop" -> {
                    // removeMessages clears every queued fire at once, including several left by
                    // repeated Starts.
                    mHandler.removeMessages(MSG_GAME_TIMER_FIRE);
                }
            }
        }

    }

    // briefly takes a wake lock that turns the screen on
    fun wakeUpDevice() {
        try {
            var wl : PowerManager.WakeLock
            wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, javaClass.name );
            wl.acquire();
            wl.release();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Appends str to Constants.tgPing as is and posts with no body. The reply is only logged, and
     * a failure is shown as a toast.
     */
    fun pingMyTg(str: String){

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, Constants.tgPing + str,
            Response.Listener { response ->
                timber.log.Timber.d("Main2Activity " + response);
            },
            Response.ErrorListener { error ->
                Toast.makeText(this@CarsService, "Error: ${error.toString()}", Toast.LENGTH_SHORT).show()
            }) {
        }
        queue.add(stringRequest)
    }

}
