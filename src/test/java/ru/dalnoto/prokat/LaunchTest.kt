/*
 * Launching as the launcher does shows the grid with ten default cars numbered 1 to 10, makes the
 * window fullscreen and visible over the lock screen, and stores the list in preferences.
 */
package ru.dalnoto.prokat

import android.support.v7.widget.RecyclerView
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalnoto.prokat.ui.base.FragmentsManager

@RunWith(RobolectricTestRunner::class)
class LaunchTest : LaunchedApp() {
    @Test
    fun launchShowsGridOfTenCars() {
        assertEquals(0, FragmentsManager.curFragment)
        val grid = activity.findViewById<RecyclerView>(R.id.rvMainList)
        assertEquals(10, grid.adapter!!.itemCount)
        val numbers = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.txtNumber).text.toString() }
        assertEquals((1..10).map { it.toString() }, numbers)
        val flags = activity.window.attributes.flags
        // Both flags must be set on the window at once.
        assertTrue(flags and LayoutParams.FLAG_FULLSCREEN != 0 && flags and LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        // the default list is saved as Gson JSON on first launch
        assertEquals(10, org.json.JSONArray(prefs().getString(Main2Activity.PREF_CARS_LIST, null)).length())
    }
}
