/*
 * Covers what happens while the app is not in front: Main2Activity sets an alarm when paused with
 * rides running, CarsBroadcastReceiver and CarsService wake the screen, and a restarted activity
 * settles rides from the wall clock. Wake locks are checked through ShadowPowerManager by tag,
 * hold count and flags.
 */
package ru.dalnoto.prokat

import android.app.AlarmManager
import android.content.Context
import android.os.PowerManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import ru.dalnoto.prokat.model.MessageTarget
import ru.dalnoto.prokat.model.ServiceEvent
import ru.dalnoto.prokat.utils.CarsBroadcastReceiver
import ru.dalnoto.prokat.utils.CarsService

@RunWith(RobolectricTestRunner::class)
class AwayTest {
    private val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** The latest wake lock, if it was taken by that class so that it turns the screen on. */
    private fun screenWakeLockBy(owner: Class<*>): Boolean {
        val lock = ShadowPowerManager.getLatestWakeLock() ?: return false
        val flags = ReflectionHelpers.getField<Int>(lock, "mFlags")
        // The infix or binds tighter than ==, so flags are compared with both flags together; the
        // tag must be the owning class's name and the lock held exactly once.
        return shadowOf(lock).tag == owner.name && shadowOf(lock).timesHeld == 1 &&
                flags == PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
    }

    @Test
    fun pauseSetsAlarmThatWakesScreenAndRestartSettlesFromWallClock() {
        val controller = launchApp()
        val activity = controller.get()
        controller.pause()
        // With no ride running, pausing schedules nothing.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        controller.resume()
        // Car 4 gets a 5-second ride, so it ends before car 0's default 600 seconds and sets the
        // alarm time.
        activity.carsList[4].time = 5
        activity.tap(0)
        activity.tap(4)
        val before = System.currentTimeMillis()
        controller.pause()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm is due when the shortest ride ends: 5000 ms after the start, bounded by the
        // clock read before and after pausing.
        assertTrue(alarm.triggerAtTime in before + 5000..System.currentTimeMillis() + 5000)

        alarms.fireAlarm(alarm)
        idle()
        assertTrue(screenWakeLockBy(CarsBroadcastReceiver::class.java))

        // ten seconds away by the wall clock
        activity.carsList.forEach { if (it.started) it.start -= 10 }
        controller.stop().restart()
        idle()
        // Car 0 is recomputed from the wall clock on restart: 600 - 10 = 590, with one second of
        // slack for time passing during the test.
        assertTrue(activity.carsList[0].timer in 589..590)
        assertEquals(0, activity.carsList[4].timer)
        assertEquals(1, activity.carsList[4].cancelsCount)
        // Car 4's 5-second ride ended while away; it is settled as one cancel of 5 seconds and the
        // alarm sound is playing.
        assertEquals(5, activity.carsList[4].timeCancels)
        assertTrue(activity.streamId != 0)
        controller.pause().stop().destroy()
    }

    @Test
    fun serviceShowsNotificationAndWakesScreenAfterStartTimer() {
        val controller = Robolectric.buildService(CarsService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // Starting the service puts it in the foreground with a notification under
        // CarsService.SERVICE_ID.
        assertEquals(CarsService.SERVICE_ID, shadowOf(service).lastForegroundNotificationId)
        EventBus.getDefault().post(ServiceEvent(MessageTarget.Service, "Start", 5))
        tick(4)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        // The wake lock is taken only when the 5 seconds have fully run.
        tick(1)
        assertTrue(screenWakeLockBy(CarsService::class.java))

        ShadowPowerManager.clearWakeLocks()
        EventBus.getDefault().post(ServiceEvent(MessageTarget.Service, "Start", 3))
        tick(1)
        // Stop arrives before the 3 seconds are up, so no wake lock follows even after 5 more
        // seconds.
        EventBus.getDefault().post(ServiceEvent(MessageTarget.Service, "Stop", 0))
        tick(5)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        controller.destroy()
    }
}
