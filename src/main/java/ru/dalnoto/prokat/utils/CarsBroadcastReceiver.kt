/*
 * Wakes the device when an alarm broadcast arrives. setOnetimeTimer schedules a one-shot
 * RTC_WAKEUP alarm whose pending intent points back at this receiver, and onReceive fills pm
 * before calling wakeUpDevice, which reads it.
 */
package ru.dalnoto.prokat.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class CarsBroadcastReceiver : BroadcastReceiver() {
    lateinit var pm: PowerManager;

    companion object {
        const val CLASS_NAME = "CarsBroadcastReceiver";
    }

    override fun onReceive(context: Context, intent: Intent) {
        timber.log.Timber.d("CarsBroadcastReceiver.onReceive");
        pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager;
        wakeUpDevice()
    }

    // briefly takes a wake lock that turns the screen on
    fun wakeUpDevice() {
        try {
            var wl : PowerManager.WakeLock
            // If pm was never set, the lateinit access throws here inside the try and is only
            // printed.
            wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, javaClass.name );
            wl.acquire();
            wl.release();
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    fun setOnetimeTimer(context: Context, timer: Int) {

        // A negative delay schedules nothing, while zero sets the alarm for the current time.
        if( timer<0 ) return;

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, CarsBroadcastReceiver::class.java)
        // Request code and flags are both 0 with the same intent, so a later call reuses this
        // pending intent and set replaces any earlier alarm.
        val pi = PendingIntent.getBroadcast(context, 0, i, 0)
        // The delay is in seconds, widened to Long before multiplying.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timer*1000L, pi)
    }


}
