/*
 * Runs the app against a LicenceServer whose url is passed through the prokat.serverUrl property
 * before launch. It checks that the work counter runs out only while the app is in front, that a
 * refused activation keeps the activation screen, and that channel messages reach the server or
 * show an error toast.
 */
package ru.dalnoto.prokat

import android.widget.Button
import android.widget.EditText
import licenceserver.LicenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.dalnoto.prokat.ui.base.FragmentsManager
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val server = LicenceServer()

    @After
    fun tearDown() {
        server.close()
        // Cleared after each test so a later launch does not pick up this server's url.
        System.clearProperty("prokat.serverUrl")
    }

    @Test
    fun workTimeRunsOutAndActivationIsRefused() {
        System.setProperty("prokat.serverUrl", server.url)
        // The counter starts at 3 so it runs out after a few ticks.
        prefs().edit().putInt(Main2Activity.PREF_COUNTER, 3).commit()
        val controller = launchApp()
        val activity = controller.get()
        // the counter runs out while the app is away: the grid stays current until it is back
        controller.pause().stop()
        tick(3)
        // Three seconds pass while stopped, yet the grid stays current; nothing changes until the
        // activity is back.
        assertEquals(0, FragmentsManager.curFragment)
        controller.restart().resume()
        tick(1)
        // One second after resuming, the activation screen, fragment 3, replaces the grid.
        assertEquals(3, FragmentsManager.curFragment)
        activity.findViewById<EditText>(R.id.etStartEmail).setText("A-42")
        activity.findViewById<Button>(R.id.btnStartActivation).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.start_activation_error) }
        // The request is a form with cmd, the typed code, a non-empty dm and a fixed ui value.
        val form = server.activations.single()
        assertEquals("sendCode", form["cmd"])
        assertEquals("A-42", form["code"])
        assertTrue(form["dm"]!!.isNotEmpty())
        assertEquals("b0344f335941475f4948de61192f56f1", form["ui"])
        // A refused activation leaves the activation screen in place.
        tick(2)
        assertEquals(3, FragmentsManager.curFragment)
        controller.pause().stop().destroy()
    }

    @Test
    fun channelPingReachesServerOrShowsError() {
        System.setProperty("prokat.serverUrl", server.url)
        val controller = launchApp()
        val activity = controller.get()
        // The text is sent URL-encoded and the server records it decoded.
        activity.pingMyTg(URLEncoder.encode("Прокат 1", "UTF-8"))
        waitFor { server.messages.isNotEmpty() }
        assertEquals(listOf("Прокат 1"), server.messages)
        server.close()
        // With the server closed, the failure shows as a toast beginning "Error: ".
        activity.pingMyTg("offline")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Error: ") == true }
        controller.pause().stop().destroy()
    }
}
