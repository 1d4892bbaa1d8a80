/*
 * Runs the admin settings screen. onCreateView fills the controls from values held on
 * Main2Activity and lets the user preview an alarm sound or clear the admin password. On save it
 * writes the edits back to the activity, hands them to saveSettings and returns to the admin
 * fragment. Views are bound by ButterKnife in onCreateView and released in onDestroyView. onStart
 * marks this fragment as current and locks the navigation drawer.
 */
package ru.dalnoto.prokat.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder

import ru.dalnoto.prokat.Main2Activity
import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.adapters.SoundAdapter
import ru.dalnoto.prokat.model.SoundItem
import ru.dalnoto.prokat.ui.base.FragmentsManager
import ru.dalnoto.prokat.ui.base.MyFragment

import timber.log.Timber

class SettingsFragment : MyFragment() {
    protected var fragment_idx = FragmentsManager.FRM_SETTING
    @BindView(R.id.etSettingsCancelTime) lateinit var etSettingsCancelTime: EditText
    @BindView(R.id.btnSave) lateinit var btnSave: Button
    @BindView(R.id.swBlinking) lateinit var swBlinking: Switch
    @BindView(R.id.imgCloseAdmin) lateinit var imgCloseAdmin: ImageView
    @BindView(R.id.imgSettingsPassClear) lateinit var imgSettingsPassClear: ImageView
    @BindView(R.id.spSounds) lateinit var spSounds: Spinner
    @BindView(R.id.swSettingsLongClick) lateinit var swSettingsLongClick: Switch
    @BindView(R.id.etSettingsCurrency) lateinit var etSettingsCurrency: EditText
    @BindView(R.id.imgSettingsPlay) lateinit var imgSettingsPlay: ImageView

    /**
     * Stream id returned by the last playSound. It is stopped before the next preview starts, so
     * repeated taps leave only one preview from this button playing.
     */
    var streamId = 0

    /**
     * Resolved when the fragment is constructed, so FragmentsManager.activity must already be set
     * and must be a Main2Activity, or construction throws.
     */
    protected val act = FragmentsManager.activity!! as Main2Activity


    var unbinder: Unbinder? = null

    init {
        // Set in init so the value is in place before onCreateView calls the base implementation.
        layout_res_id = R.layout.fragment_settings
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        unbinder = ButterKnife.bind(this, rootView!!)

        imgCloseAdmin.setOnClickListener {
            onBackPressed()
        }

        imgSettingsPlay.setOnClickListener {
            // The cast assumes every adapter item is a SoundItem. With an empty sound list
            // selectedItem is null and the cast throws.
            val item = spSounds.selectedItem as SoundItem
            act.sndm!!.stopSound(streamId)
            streamId = act.sndm!!.playSound(item.resid, false)
        }

        etSettingsCancelTime.setText(act.maxCancelTime.toString())
        swBlinking.isChecked = act.enableBlink
        swSettingsLongClick.isChecked = act.longClick
        etSettingsCurrency.setText(act.currency)

        imgSettingsPassClear.setOnClickListener {
            act.saveAdminPassword("")
            Toast.makeText(act, R.string.settings_pass_clear, Toast.LENGTH_SHORT).show()
        }

        btnSave.setOnClickListener {
            // The password field is looked up when the button is clicked rather than bound. Its
            // text, empty or not, goes to saveSettings unchanged.
            val et = view!!.findViewById<EditText>(R.id.etSettingsPassword)
            val password = et.text.toString()
            act.alarmSoundNum = spSounds.selectedItemPosition

            // Empty or non-numeric input leaves cancelTime at 0. For example, "abc" stores 0 both
            // on the activity and in saveSettings.
            var cancelTime = 0
            try {
                cancelTime = etSettingsCancelTime.text.toString().toInt()
            } catch (ex: Exception) {
            }
            act.maxCancelTime = cancelTime
            act.enableBlink = swBlinking.isChecked
            act.longClick = swSettingsLongClick.isChecked
            act.currency = etSettingsCurrency.text.toString().trim()


            // The activity fields are assigned first, so the values read back here are the ones
            // just entered.
            act.saveSettings(password, spSounds.selectedItemPosition, cancelTime, act.enableBlink, act.longClick, act.currency)
            onBackPressed()
        }

        val adapter = SoundAdapter(context!!, act.soundsArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSounds.adapter = adapter
        // The stored index is applied only after the adapter is attached, because setSelection
        // needs items to select.
        spSounds.setSelection(act.alarmSoundNum)

        return rootView
    }

    override fun onStart() {
        if (Timber.treeCount() > 0) Timber.d("call onStart")
        super.onStart()
        FragmentsManager.curFragment = fragment_idx
        onShow()
        act.lockNavigationDrawer(true)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unbinding drops the view references bound in onCreateView once the view is gone.
        if (unbinder != null) unbinder!!.unbind()
    }

    override fun onBackPressed(): Boolean {
        if (Timber.treeCount() > 0) Timber.d("SettingsFragment.onBackPressed")
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_ADMIN)
        return true
    }

    companion object {
        const val CLASS_NAME = "SettingsFragment"
    }

}
