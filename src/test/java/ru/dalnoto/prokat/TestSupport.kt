package ru.dalnoto.prokat

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Launches Main2Activity as Android's launcher does and lets its first tick run. */
fun launchApp(): ActivityController<Main2Activity> =
    Robolectric.buildActivity(Main2Activity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().also { idle() }

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(Main2Activity.APP_PREFERENCES, Context.MODE_PRIVATE)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the app's clock on by that many seconds. */
fun tick(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Waits for work on other threads (network, image loading) to reach the main looper; the app's
 * clock moves on with real time, as delayed messages on those threads need it.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Lets the drawer settle as it would while it is drawn. */
fun Main2Activity.settleDrawer(): DrawerLayout {
    val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
    tick(1)
    drawer.computeScroll()
    idle()
    return drawer
}

/** Taps a car's cell in the grid. */
fun Main2Activity.tap(position: Int) {
    cell(position).performClick()
    idle()
}

/** The grid's cell for a car position. */
fun Main2Activity.cell(position: Int): View =
    findViewById<RecyclerView>(R.id.rvMainList).findViewHolderForAdapterPosition(position)!!.itemView

/** Launches the app for each test, and destroys it afterwards unless the test has. */
abstract class LaunchedApp {
    protected val controller = launchApp()
    protected val activity: Main2Activity = controller.get()

    @After
    fun tearDown() {
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }
}
