package ru.dalnoto.prokat

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dalnoto.prokat.ui.base.FragmentsManager

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsGridOfTenCars() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(Main2Activity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertEquals(0, FragmentsManager.curFragment)
        val grid = activity.findViewById<RecyclerView>(R.id.rvMainList)
        assertEquals(10, grid.adapter!!.itemCount)
        val numbers = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.txtNumber).text.toString() }
        assertEquals((1..10).map { it.toString() }, numbers)
        controller.pause().stop().destroy()
    }
}
