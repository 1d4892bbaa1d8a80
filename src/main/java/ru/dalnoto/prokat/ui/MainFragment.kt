/*
 * Shows the host activity's car list as a grid and switches each car between idle and running when
 * its cell is tapped. The host Main2Activity is taken from FragmentsManager, and the code reads
 * and changes its carsList directly. onCreateView inflates through the base class, binds views
 * with ButterKnife, then builds a MainListAdapter over carsList, set up from resources and
 * activity flags. The fragment registers with EventBus in onCreate and unregisters in onDestroy,
 * and redraws the list when a MessageEvent targets MainFragment; view bindings are released in
 * onDestroyView.
 */
package ru.dalnoto.prokat.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ru.dalnoto.prokat.Main2Activity
import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.adapters.AdapterClickListener
import ru.dalnoto.prokat.adapters.MainListAdapter
import ru.dalnoto.prokat.model.MessageEvent
import ru.dalnoto.prokat.model.MessageTarget
import ru.dalnoto.prokat.ui.base.FragmentsManager
import ru.dalnoto.prokat.ui.base.MyFragment

import timber.log.Timber

@Suppress("MemberVisibilityCanPrivate", "unused")
open class MainFragment : MyFragment () {

    companion object {
        const val CLASS_NAME = "MainFragment"
    }

    /**
     * Written to FragmentsManager.curFragment on every onStart; it is protected in an open class,
     * so a subclass can report a different index.
     */
    protected var fragment_idx: Int = FragmentsManager.FRM_MAIN
    @BindView(R.id.rvMainList) lateinit var rvMainList: RecyclerView
    lateinit var mainListAdapter: MainListAdapter
    /**
     * Resolved when the instance is built, so FragmentsManager.activity must already hold a
     * Main2Activity at that moment, or the !! or the cast throws.
     */
    protected val act: Main2Activity = FragmentsManager.activity!! as Main2Activity
    protected var unbinder: Unbinder? = null

    init {
        layout_res_id = R.layout.fragment_main
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {


        rootView = super.onCreateView(inflater, container, savedInstanceState)
        // rvMainList can only be used after this bind, and rootView must be non-null here.
        unbinder = ButterKnife.bind(this, rootView!!)


            // A click on a running car pays and resets it, a click on an idle car starts it
            val adapterClickListener = object : AdapterClickListener {
                override fun onItemClick(position: Int, view: View) {

                    Timber.d ( "MainFragment.AdapterClickListener $position" )

                    // Ignores positions outside the current list, such as -1 or an index left over
                    // after the list shrank.
                    if(position >= 0 && position < act.carsList.size) {
                        if(act.carsList[position].started) {

                            // Payment is requested while the car still holds its start and timer
                            // values; they are cleared only afterwards.
                            act.payProcat(position)
                            act.carsList[position].start = 0
                            act.carsList[position].timer = 0
                            act.carsList[position].started = false
                        }
                        else {

                            // Start time is kept in whole seconds, for example 12_345 ms becomes
                            // 12.
                            act.carsList[position].start = (System.currentTimeMillis()) / 1000
                            // The countdown is reloaded from the car's configured time, and
                            // counted is cleared for the new run.
                            act.carsList[position].timer = act.carsList[position].time
                            act.carsList[position].started = true
                            act.carsList[position].counted = false

                            // The message shows a 1-based number, so position 0 is announced as
                            // car 1.
                            Toast.makeText(act, act.getResources().getString(R.string.main_start) +
                                    (position+1), Toast.LENGTH_SHORT).show()
                        }
                        // Redraws after either branch, so a stopped or started car shows its new
                        // state.
                        mainListAdapter.updateAdapterData()
                    }
                }
            }

        val cols = resources.getInteger(R.integer.main_cols_count)
            mainListAdapter  = MainListAdapter(act.carsList, adapterClickListener)
            mainListAdapter.setImgSize(resources.getInteger(R.integer.main_photo_width),
                    resources.getInteger(R.integer.main_photo_height))
            mainListAdapter.setLongClick(act.longClick)
            var string = resources.getString(R.string.main_price_title)
            // main_price_title is a format string that takes the activity's currency.
            string = String.format(string, act.currency)
            mainListAdapter.setCurrencyTitle(string)
            val drawable = resources.getDrawable(R.drawable.car_convertible)
            mainListAdapter.defDrawable = drawable
            mainListAdapter.enableBlink = act.enableBlink

            rvMainList.layoutManager = GridLayoutManager(getActivity(), cols)
            rvMainList.adapter = mainListAdapter
            rvMainList.setHasFixedSize(true)
            rvMainList.setItemViewCacheSize(20)
            return rootView
    }

    override fun onStart () {
        Timber.d ( "call onStart" )

        super.onStart()
        // Records this fragment as the current one each time it becomes visible.
        FragmentsManager.curFragment = fragment_idx
        onShow()
        act.lockNavigationDrawer(false)
    }

    override fun onDestroyView () {
        super.onDestroyView();
        unbinder?.unbind()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate, so no events reach the fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }

    // Finishes the activity and goes to the home screen
    override fun onBackPressed () : Boolean {
        Timber.d ( "MainFragment.onBackPressed" )

        try {
        // Finishes the activity first, then sends a home-screen intent. Any exception is only
        // printed, and true is returned in every case.
        act.finish()
            val startMain = Intent()
            startMain.action = Intent.ACTION_MAIN
            startMain.addCategory(Intent.CATEGORY_HOME)
            startActivity(startMain)
        }

        catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {

        // Events for other targets are ignored.
        if(event.target == MessageTarget.MainFragment)
         mainListAdapter.updateAdapterData()

    }

}
