/*
 * Exercises the grid of cars in Main2Activity: starting a ride with a tap, the countdown, settling
 * finished rides as paid rides or cancels, the looping alarm and when it stops, long-click mode
 * with blinking, the order in which Back closes things, and a second launch after Back. The clock
 * is moved with tick and colours are read from each cell's txtBg background. Settings that are
 * only read at start are saved first, then the app is relaunched.
 */
package ru.dalnoto.prokat

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import ru.dalnoto.prokat.ui.base.FragmentsManager

@RunWith(RobolectricTestRunner::class)
class GridTest : LaunchedApp() {
    private fun text(position: Int, id: Int) = activity.cell(position).findViewById<TextView>(id).text.toString()

    /**
     * Each cell's state shows as the colour of txtBg: green when idle, yellow while running, red
     * when finished.
     */
    private fun color(position: Int) = (activity.cell(position).findViewById<View>(R.id.txtBg).background as ColorDrawable).color

    private fun colorOf(id: Int) = activity.resources.getColor(id)

    private fun alarmPlaybacks() = shadowOf(activity.sndm!!.soundPool).getResourcePlaybacks(Constants.SND_ALARM1)

    @Test
    fun tapStartsIdleCar() {
        activity.tap(2)
        val car = activity.carsList[2]
        assertTrue(car.started)
        assertEquals(car.time, car.timer)
        assertTrue(car.start > 0)
        // The toast names the car by its number, position + 1, so position 2 shows "Старт 3".
        assertEquals("Старт 3", ShadowToast.getTextOfLatestToast())
        assertEquals(colorOf(R.color.yellowCard), color(2))
        assertTrue(text(2, R.id.txtCardStart).matches(Regex("\\d\\d:\\d\\d")))
        assertEquals(colorOf(R.color.greenCard), color(3))
    }

    @Test
    fun runningTimerCountsDown() {
        activity.tap(0)
        tick(5)
        // Each second of main looper time takes one off the timer: 600 - 5 = 595, shown as "9:55".
        assertEquals(595, activity.carsList[0].timer)
        assertEquals("9:55", text(0, R.id.txtCardTimer))
    }

    @Test
    fun finishedRideIsSettledOnceAndRingsAlarm() {
        // A 3-second ride and a 125-second one: the short one is counted as a cancel, the long one
        // as a paid ride.
        activity.carsList[0].time = 125
        activity.carsList[1].time = 3
        activity.tap(0)
        activity.tap(1)
        tick(5)
        val cancelled = activity.carsList[1]
        assertEquals(1, cancelled.cancelsCount)
        assertEquals(3, cancelled.timeCancels)
        assertEquals(0, cancelled.procatsCount)
        assertEquals(colorOf(R.color.redCard), color(1))
        // The alarm starts looping (-1) as soon as the first ride finishes.
        assertEquals(-1, alarmPlaybacks().single().loop)
        tick(125)
        val paid = activity.carsList[0]
        assertEquals(1, paid.procatsCount)
        assertEquals(100, paid.sum)
        assertEquals(1, cancelled.cancelsCount)
        // The second ride's end adds its price of 100 to the car's sum but records no second
        // playback, and the already settled car is not counted again.
        assertEquals(1, alarmPlaybacks().size)
        assertTrue(prefs().getString(Main2Activity.PREF_CARS_LIST, "")!!.contains("\"procatsCount\":1"))
    }

    @Test
    fun tapOnRunningCarStopsItAndAlarmStopsWhenNoneFinished() {
        activity.carsList[1].time = 1
        activity.tap(0)
        activity.tap(1)
        tick(3)
        assertTrue(activity.streamId != 0)
        // Tapping a running car stops it early, counts a cancel and turns the cell green again.
        activity.tap(0)
        assertFalse(activity.carsList[0].started)
        assertEquals(1, activity.carsList[0].cancelsCount)
        assertEquals(colorOf(R.color.greenCard), color(0))
        tick(1)
        // The alarm keeps playing while car 1 is still finished and not yet acknowledged.
        assertTrue(activity.streamId != 0)
        activity.tap(1)
        tick(1)
        // Tapping the finished car resets it; with no finished car left the stream id returns to
        // 0, and the cancel counted at its end is not counted twice.
        assertEquals(0, activity.streamId)
        assertEquals(1, activity.carsList[1].cancelsCount)
        assertEquals(colorOf(R.color.greenCard), color(1))
    }

    @Test
    fun longClickModeAndBlinking() {
        // Saved and then relaunched, since the cancel time, blinking and long-click mode are read
        // at start.
        activity.saveSettings("", 0, 120, true, true, "руб.")
        controller.pause().stop().destroy()
        val second = launchApp()
        val app = second.get()
        app.cell(0).performClick()
        idle()
        assertFalse(app.carsList[0].started)
        // In long-click mode a plain click only shows a hint and starts nothing.
        assertEquals(app.getString(R.string.main_click_hint), ShadowToast.getTextOfLatestToast())
        app.cell(0).performLongClick()
        idle()
        assertTrue(app.carsList[0].started)
        tick(1)
        // Blinking animates only running cars: cell 0 has an animation, idle cell 1 has none.
        assertNotNull(app.cell(0).findViewById<View>(R.id.txtBg).animation)
        assertNull(app.cell(1).findViewById<View>(R.id.txtBg).animation)
        second.pause().stop().destroy()
    }

    @Test
    fun backClosesPanelThenDrawerThenFragment() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        activity.saveAdminPassword("7")
        activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_admin))
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.clPassword.visibility)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        activity.settleDrawer()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        FragmentsManager.changeContentFragment(2)
        idle()
        activity.onBackPressed()
        idle()
        assertEquals(1, FragmentsManager.curFragment)
        activity.onBackPressed()
        idle()
        assertEquals(0, FragmentsManager.curFragment)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun secondLaunchAfterBackRunsItsOwnCarsAndTheFirstClockStops() {
        val old = activity.carsList[0]
        old.time = 3
        activity.tap(0)
        activity.onBackPressed()
        controller.pause().stop().destroy()
        val second = launchApp()
        val app = second.get()
        app.tap(1)
        tick(5)
        // After Back and destroy, the first activity's clock stops: its car keeps timer 3 and is
        // never settled, rings no alarm and is not written to preferences.
        assertEquals(3, old.timer)
        assertEquals(0, old.cancelsCount + old.procatsCount)
        assertTrue(alarmPlaybacks().isEmpty())
        assertFalse(prefs().getString(Main2Activity.PREF_CARS_LIST, "")!!.contains("\"cancelsCount\":1"))
        assertTrue(app.carsList[1].started)
        assertEquals(595, app.carsList[1].timer)
        assertEquals("9:55", app.cell(1).findViewById<TextView>(R.id.txtCardTimer).text.toString())
        second.pause().stop().destroy()
    }
}
