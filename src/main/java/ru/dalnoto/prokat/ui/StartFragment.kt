/*
 * Gates the app behind activation. If the activity's work counter is already positive, it switches
 * straight to content fragment 0. Otherwise the user enters a code and checkActivation POSTs it
 * with Volley to Constants.serverUrl. The reply is decrypted with RNCryptor, using an md5 of the
 * package name as the password, and read as JSON. Status 1 stores a work counter and opens
 * fragment 0. Back leaves the app for the home screen.
 */
package ru.dalnoto.prokat.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import android.os.Build

import org.json.JSONObject

import ru.dalnoto.prokat.Constants
import ru.dalnoto.prokat.Main2Activity
import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.ui.base.FragmentsManager
import ru.dalnoto.prokat.ui.base.MyFragment
import ru.dalnoto.prokat.utils.StringUtils

import tgio.rncryptor.RNCryptorNative

import timber.log.Timber

class StartFragment : MyFragment() {

    @BindView(R.id.btnStartActivation)
    lateinit var btnStartActivation: Button
    @BindView(R.id.etStartEmail)
    lateinit var etStartEmail: EditText

    protected var fragment_idx = 3

    protected val act = FragmentsManager.activity!! as Main2Activity

    var unbinder: Unbinder? = null

    init {
        layout_res_id = R.layout.fragment_start
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        unbinder = ButterKnife.bind(this, rootView!!)

        btnStartActivation.setOnClickListener { checkActivation() }

        // A positive counter means an earlier activation succeeded, so the view is created but
        // navigation moves on at once.
        if(act.workCounter > 0)
            startMainFragment()

        return rootView
    }

    override fun onStart() {
        if (Timber.treeCount() > 0) Timber.d("call onStart")
        super.onStart()
        FragmentsManager.curFragment  = fragment_idx
        onShow()
        act.lockNavigationDrawer(true)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (unbinder != null) unbinder!!.unbind()
    }

    /**
     * Finishes the activity and then launches the home screen intent. Any exception is only
     * printed, and the method always reports the press as handled.
     */
    override fun onBackPressed(): Boolean {
        if (Timber.treeCount() > 0) Timber.d("MainFragment.onBackPressed")
        try {
            act.finish()
            val intent = Intent()
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    fun startMainFragment(){
        FragmentsManager.changeContentFragment(0)
    }

    fun checkActivation(){
        val configUrl = Constants.serverUrl
        val oRequest = object : StringRequest(Request.Method.POST, configUrl, Response.Listener<String> { res ->
            if (Timber.treeCount() > 0) Timber.d("StartFragment " + res)

            val fileCrypter = RNCryptorNative()
            val password = StringUtils.md5(act.getPackageName())

            // Despite its name, this holds the decrypted text that is parsed as JSON below.
            val encryptedText = fileCrypter.decrypt(res, password)

            // Malformed JSON or a missing "status" or "tasks" key is caught here and only printed,
            // so the user sees no toast in that case.
            try {
                val json = JSONObject(encryptedText)
                if(json.getInt("status") == 1){
                    // Hours from "tasks" are converted to seconds. For example, tasks 2 gives 2 ×
                    // 60 × 60 = 7200.
                    act.saveWorksCounter(json.getInt("tasks") *  60 * 60)

                    startMainFragment()
                }else{
                    Toast.makeText(act, R. string.start_activation_error, Toast.LENGTH_SHORT).show()
                }


            } catch (e: Exception) {
                e.printStackTrace()
            }

        }, Response.ErrorListener { error ->
            val errorMessage = "Error: $error"
            // Network and HTTP failures surface only as a short toast with the error's text.
            Toast.makeText(act, errorMessage, Toast.LENGTH_SHORT).show()
        }) {
            // Volley sends these pairs as the form body of the POST. "ui" is the same md5 of the
            // package name that serves as the decryption password.
            override fun getParams(): Map<String, String> {

                var parameters: MutableMap<String, String> = HashMap()
                parameters["cmd"] = "sendCode";
                parameters["code"] = etStartEmail.text.toString();
                parameters["dm"] = Build.MODEL + " (" + Build.ID + ")";
                parameters["ui"] = StringUtils.md5(act.getPackageName());
                return parameters
            }

        }

        // A new request queue is created on every activation attempt.
        val requestQueue = Volley.newRequestQueue(act)
        requestQueue.add(oRequest)
    }

    companion object {
        const val CLASS_NAME = "StartFragment"
    }

}
