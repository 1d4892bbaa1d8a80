package ru.dalnoto.prokat

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import licenceserver.LicenceServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalnoto.prokat.ui.base.FragmentsManager

/**
 * The README's start command (mvn -B test -Dtest=StartApp): launches Main2Activity as the launcher
 * does, against the server stand-in, runs its clock for a few seconds and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        LicenceServer().use { server ->
            System.setProperty("prokat.serverUrl", server.url)
            val activity = launchApp().get()
            tick(3)
            println("Server stand-in: ${Constants.serverUrl}")
            println("Fragment on screen: ${FragmentsManager.curFragment} (${FragmentsManager.currentFragment?.javaClass?.simpleName})")
            val grid = activity.findViewById<RecyclerView>(R.id.rvMainList) ?: return
            for (i in 0 until grid.childCount) {
                val cell = grid.getChildAt(i)
                fun text(id: Int) = cell.findViewById<TextView>(id).text
                println("Car ${text(R.id.txtNumber)}: time ${text(R.id.txtCardTime)}, timer ${text(R.id.txtCardTimer)}, " +
                        "price ${text(R.id.txtCardPrice)} ${text(R.id.txtCardPriceTitle)}")
            }
        }
    }
}
