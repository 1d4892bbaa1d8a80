/*
 * Drives the admin side of Main2Activity through Robolectric: the password gate in front of the
 * admin screen, the drawer and fab, the per-car statistics list with its total and clear action,
 * the car dialog's time mask and save rules, gallery photos reaching the list and the grid, and
 * the settings screen. Each test acts through views and the drawer menu and runs idle after each
 * action, so posted work finishes before the asserts. FragmentsManager.curFragment serves as the
 * screen index: 0 for the grid, 1 for the admin list, 2 for settings. Tests of saved state destroy
 * the activity and launch a second one that reads back what the first one stored.
 */
package ru.dalnoto.prokat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.dalnoto.prokat.adapters.MainListAdapter
import ru.dalnoto.prokat.ui.base.FragmentsManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdminTest : LaunchedApp() {
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    /**
     * Idling after the click lets work posted by the click handler, such as fragment changes,
     * finish before the caller asserts.
     */
    private fun click(id: Int) { view<View>(id).performClick(); idle() }

    /**
     * Fires the menu item as if it were chosen in the drawer, so Main2Activity's item handling
     * runs without the drawer being open.
     */
    private fun drawerItem(id: Int) { view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0); idle() }

    /**
     * Only reaches the admin list directly while no admin password is saved; with one saved, the
     * drawer item shows the password panel instead and the assert fails.
     */
    private fun openAdmin() { drawerItem(R.id.nav_admin); assertEquals(1, FragmentsManager.curFragment) }

    /**
     * The row must already be laid out; findViewHolderForAdapterPosition returns null for a row
     * that is not bound, and the !! then throws.
     */
    private fun adminRow(position: Int) =
        view<RecyclerView>(R.id.rvCarsList).findViewHolderForAdapterPosition(position)!!.itemView

    private fun rowText(position: Int, id: Int) = adminRow(position).findViewById<TextView>(id).text.toString()

    private fun openCarDialog(position: Int): View {
        adminRow(position).performClick()
        idle()
        // The car dialog is a DialogFragment tagged "dlg1"; its window's decor view is returned so
        // callers can find the dialog's fields by id.
        return (activity.supportFragmentManager.findFragmentByTag("dlg1") as android.support.v4.app.DialogFragment).dialog.window!!.decorView
    }

    @Test
    fun adminAccessDrawerPasswordAndFab() {
        openAdmin()
        activity.onBackPressed()
        idle()
        // With a password saved, the admin item stops opening the list directly and shows
        // clPassword over the grid instead.
        activity.saveAdminPassword("1234")
        drawerItem(R.id.nav_admin)
        assertEquals(View.VISIBLE, activity.clPassword.visibility)
        assertEquals(0, FragmentsManager.curFragment)
        view<EditText>(R.id.edPassword).setText("0000")
        click(R.id.btnPasswordOk)
        // A wrong password starts an animation on clBox and leaves both the panel and the grid in
        // place.
        assertTrue(shadowOf(activity.clBox).animations.isNotEmpty())
        assertEquals(View.VISIBLE, activity.clPassword.visibility)
        assertEquals(0, FragmentsManager.curFragment)
        view<EditText>(R.id.edPassword).setText("1234")
        click(R.id.btnPasswordOk)
        assertEquals(View.GONE, activity.clPassword.visibility)
        assertEquals(1, FragmentsManager.curFragment)
        activity.onBackPressed()
        idle()
        drawerItem(R.id.nav_admin)
        // Tapping the overlay around the panel dismisses it without entering the password.
        click(R.id.overlay)
        assertEquals(View.GONE, activity.clPassword.visibility)

        // The toolbar's drawer toggle has no id, so it is found as the toolbar's first ImageButton
        // child.
        val toolbar = view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.settleDrawer().isDrawerOpen(GravityCompat.START))
        drawerItem(R.id.nav_close)
        assertFalse(activity.settleDrawer().isDrawerOpen(GravityCompat.START))

        // After the fab, the grid is still current and 3 is recorded as the previous fragment.
        click(R.id.fab)
        assertEquals(3, FragmentsManager.prevFragment)
        assertEquals(0, FragmentsManager.curFragment)
    }

    @Test
    fun adminScreenListsCarsTotalClearAndClose() {
        // Car 4 gets counts of its own and car 7 only a sum, so the total has to add rows: 300 +
        // 150 = 450.
        activity.carsList[4].apply { procatsCount = 2; cancelsCount = 1; timeCancels = 75; sum = 300 }
        activity.carsList[7].sum = 150
        openAdmin()
        assertEquals(10, view<RecyclerView>(R.id.rvCarsList).adapter!!.itemCount)
        // Seconds are shown as m:ss: the default time 600 gives "10:00" and timeCancels 75 gives
        // "1:15"; the number column shows position + 1.
        assertEquals(listOf("5", "10:00", "100", "2", "1", "1:15", "300"),
            listOf(R.id.txtNumber, R.id.txtTime, R.id.txtPrice, R.id.txtProcatsCount, R.id.txtCancelsCount,
                R.id.txtTimeCancels, R.id.txtSum).map { rowText(4, it) })
        assertEquals("Итого: 450 руб.", view<TextView>(R.id.txtTotalSum).text.toString())
        // Clear changes nothing by itself; procatsCount stays 2 until the snackbar's action is
        // pressed.
        click(R.id.imgClear)
        assertEquals(2, activity.carsList[4].procatsCount)
        click(android.support.design.R.id.snackbar_action)
        // The action zeroes the statistics of every car, not only car 4, and both the row and the
        // total are redrawn.
        assertEquals(0, activity.carsList[4].procatsCount + activity.carsList[4].sum + activity.carsList[7].sum)
        assertEquals("0", rowText(4, R.id.txtSum))
        assertEquals("0", view<TextView>(R.id.txtTotalSum).text.toString())
        click(R.id.imgCloseAdmin)
        assertEquals(0, FragmentsManager.curFragment)
    }

    private fun answerCarDialog(dialog: View, time: String, price: String, button: Int) {
        dialog.findViewById<EditText>(R.id.metTime).setText(time)
        dialog.findViewById<EditText>(R.id.metPrice).setText(price)
        dialog.findViewById<View>(button).performClick()
        idle()
    }

    @Test
    fun carDialogMasksTimeAndSavesOnYesOnlyKeepingAnEmptyPrice() {
        openAdmin()
        val dialog = openCarDialog(2)
        assertEquals("3", dialog.findViewById<TextView>(R.id.txtNumber).text.toString())
        val time = dialog.findViewById<EditText>(R.id.metTime)
        assertEquals("10:00", time.text.toString())
        time.setText("1:2:3")
        assertEquals("1:23", time.text.toString())
        time.setText("2:75")
        assertEquals("2:59", time.text.toString())
        time.text.append("9")
        assertEquals("2:59", time.text.toString())
        time.setText("0:05")
        time.text.delete(0, 1)
        assertEquals("0:05", time.text.toString())
        time.setText("1:0")
        time.text.append("0000")
        assertEquals("1:0", time.text.toString())
        // Yes stores 12:30 as 12 * 60 + 30 = 750 seconds, redraws the row and writes the list to
        // preferences at once.
        answerCarDialog(dialog, "12:30", "250", R.id.btnYes)
        assertEquals(750, activity.carsList[2].time)
        assertEquals(250, activity.carsList[2].price)
        assertEquals("12:30", rowText(2, R.id.txtTime))
        assertEquals("250", rowText(2, R.id.txtPrice))
        assertTrue(prefs().getString(Main2Activity.PREF_CARS_LIST, "")!!.contains("\"time\":750"))

        // No discards both fields, so car 3 keeps the defaults of 600 seconds and 100.
        answerCarDialog(openCarDialog(3), "1:00", "5", R.id.btnNo)
        assertEquals(600, activity.carsList[3].time)
        assertEquals(100, activity.carsList[3].price)

        // With the price left empty, Yes still saves the time (5:00 is 300 seconds) but keeps the
        // old price of 100.
        answerCarDialog(openCarDialog(4), "5:00", "", R.id.btnYes)
        assertEquals(300, activity.carsList[4].time)
        assertEquals(100, activity.carsList[4].price)

        // the screen turns while the dialog is open: the new activity shows the grid, no dialog
        openCarDialog(5)
        // Recreating the activity while the dialog is open must not bring the dialog back; the new
        // activity starts on the grid.
        controller.recreate()
        idle()
        assertEquals(0, FragmentsManager.curFragment)
        assertEquals(null, controller.get().supportFragmentManager.findFragmentByTag("dlg1"))
    }

    /** Stands in for the host's gallery: every image uri has its file path in the DATA column. */
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query gets one row with the same path, whatever uri, projection or selection was
         * asked for.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        /**
         * Set by the test before the picker result arrives; shared by every instance, since the
         * provider is created by Robolectric.
         */
        companion object { var path = "" }
    }

    @Test
    fun carPhotoFromGalleryReachesDialogRowAndCell() {
        // A real PNG copied from the app's own drawable, so the image loader has something it can
        // decode.
        val photo = File.createTempFile("car", ".png").apply { deleteOnExit() }
        activity.resources.openRawResource(R.drawable.car_convertible).use { input -> photo.outputStream().use { input.copyTo(it) } }
        GalleryProvider.path = photo.path
        // Registered under the MediaStore authority, so the activity's lookup of the picked
        // image's file path reaches GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        // the host creates the manifest's providers at start; Picasso takes its context there
        activity.contentResolver.acquireContentProviderClient("ru.dalnoto.prokat.com.squareup.picasso")!!.close()
        openAdmin()
        val dialog = openCarDialog(1)
        dialog.findViewById<View>(R.id.imgCarPhoto).performClick()
        // without storage access only the permission request (101) is started, no gallery
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.requestCode }.toList()
        assertEquals(listOf(101), started)
        // Once the storage permissions are granted, the same click starts the picker directly.
        shadowOf(activity.application).grantPermissions(*activity.galleryPermissions)
        dialog.findViewById<View>(R.id.imgCarPhoto).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked uri's id is arbitrary: GalleryProvider answers every query with the temp
        // file's path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")))
        idle()
        // The path is stored on the car as soon as the picker returns, before Yes is pressed.
        assertEquals(photo.path, activity.carsList[1].picturePath)
        dialog.findViewById<View>(R.id.btnYes).performClick()
        idle()
        assertTrue(prefs().getString(Main2Activity.PREF_CARS_LIST, "")!!.contains(photo.name))
        // The picture is loaded off the main thread, so the row's ImageView is polled until it
        // holds a bitmap.
        waitFor { adminRow(1).findViewById<android.widget.ImageView>(R.id.imgCarPhoto).drawable is BitmapDrawable }
        click(R.id.imgCloseAdmin)
        val cellPhoto = (activity.cell(1).findViewById<android.widget.ImageView>(R.id.imgCardPhoto).drawable as BitmapDrawable).bitmap
        // The grid cell shows the photo as a 256 by 160 pixel bitmap.
        assertEquals(256, cellPhoto.width)
        assertEquals(160, cellPhoto.height)
    }

    /** Android's own decoder, which gives no picture for a file that is gone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun carPhotoWhoseFileIsGoneShowsTheDefaultPicture() {
        activity.carsList[1].picturePath = "/nonexistent/car.png" // its folder was removed
        // Saved before the activity is destroyed, so the second launch reads the missing path from
        // preferences.
        activity.saveCarsList()
        controller.pause().stop().destroy()
        val second = launchApp()
        val grid = second.get().findViewById<RecyclerView>(R.id.rvMainList).adapter as MainListAdapter
        // The cell must hold the adapter's own default drawable instance, not merely a picture
        // that looks the same.
        assertSame(grid.defDrawable, second.get().cell(1).findViewById<android.widget.ImageView>(R.id.imgCardPhoto).drawable)
        second.pause().stop().destroy()
    }

    @Test
    fun settingsAreSavedReadBackPlayedAndPasswordCleared() {
        openAdmin()
        click(R.id.imgSettings)
        assertEquals(2, FragmentsManager.curFragment)
        view<Spinner>(R.id.spSounds).setSelection(2)
        click(R.id.imgSettingsPlay)
        // Choosing entry 2 makes the play button play SND_ALARM3, once and without looping.
        assertEquals(0, shadowOf(activity.sndm!!.soundPool).getResourcePlaybacks(Constants.SND_ALARM3).single().loop)
        view<EditText>(R.id.etSettingsCancelTime).setText("30")
        view<Switch>(R.id.swBlinking).isChecked = true
        view<Switch>(R.id.swSettingsLongClick).isChecked = true
        view<EditText>(R.id.etSettingsCurrency).setText(" $ ")
        view<EditText>(R.id.etSettingsPassword).setText("55")
        // Save returns to the admin list and applies the cancel time to the running activity at
        // once.
        click(R.id.btnSave)
        assertEquals(1, FragmentsManager.curFragment)
        assertEquals(30, activity.maxCancelTime)
        controller.pause().stop().destroy()

        val second = launchApp()
        val app = second.get()
        // The order is alarm sound, cancel time, blinking, long click and currency; the currency
        // typed as " $ " is read back trimmed to "$".
        assertEquals(listOf(2, 30, true, true, "$"), listOf(app.alarmSoundNum, app.maxCancelTime, app.enableBlink, app.longClick, app.currency))
        app.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_admin, 0)
        // The password saved in settings now gates the admin item in the new activity.
        assertEquals(View.VISIBLE, app.clPassword.visibility)
        app.findViewById<EditText>(R.id.edPassword).setText("55")
        app.findViewById<View>(R.id.btnPasswordOk).performClick()
        idle()
        app.findViewById<View>(R.id.imgSettings).performClick()
        idle()
        app.findViewById<View>(R.id.imgSettingsPassClear).performClick()
        app.findViewById<View>(R.id.imgCloseAdmin).performClick()
        idle()
        app.onBackPressed()
        idle()
        app.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_admin, 0)
        idle()
        // The password was cleared in settings without pressing Save, yet the admin item opens the
        // list with no panel.
        assertEquals(View.GONE, app.clPassword.visibility)
        assertEquals(1, FragmentsManager.curFragment)
        second.pause().stop().destroy()
    }
}
