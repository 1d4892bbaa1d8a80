/*
 * Shows the activity's car list with its statistics in a RecyclerView, and lets each car be edited
 * or all statistics be cleared. A row click loads that car into a FragmentCarDialog. The dialog
 * reports back through onDialogResults, which puts the car into the adapter's list, refreshes the
 * adapter and saves through the activity. Clearing asks for confirmation in a Snackbar first, then
 * zeroes the counters and saves. FragmentsManager.activity must already be set when the fragment
 * is constructed, because act reads it with !!.
 */
package ru.dalnoto.prokat.ui

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder

import ru.dalnoto.prokat.Main2Activity
import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.adapters.AdapterClickListener
import ru.dalnoto.prokat.adapters.CarsListAdapter
import ru.dalnoto.prokat.model.Car
import ru.dalnoto.prokat.ui.base.FragmentsManager
import ru.dalnoto.prokat.ui.base.MyFragment

import timber.log.Timber

/** Фрагмент для редактирования данных по авто
 * показывает список авто с кол-вом вызовов, количеством отказов,
 * количеством минут для отказов и т.д.
 * Данные берутся через activity из списка авто Main2Activity.carsList
 * По клику на отдельную строку в списке открывается диалог для редактирования
 */
open class AdminFragment : MyFragment(), DialogCommunicator {
    /**
     * Written to FragmentsManager.curFragment each time the fragment starts.
     */
    protected var fragment_idx: Int = FragmentsManager.FRM_ADMIN
    //параметры отображения списка машин
    lateinit var carsListAdapter: CarsListAdapter
    //ссылка на главную Activity
    protected val act: Main2Activity = FragmentsManager.activity!! as Main2Activity
    //объект для диалогового окна редактирования автомобиля
    val dialog: FragmentCarDialog = FragmentCarDialog()
    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView; it stays null until
     * the view is created.
     */
    var unbinder: Unbinder? = null
    @BindView(R.id.rvCarsList)
    lateinit var rvCarsList: RecyclerView
    @BindView(R.id.imgSettings)
    lateinit var imgSettings: ImageView
    @BindView(R.id.imgClear)
    lateinit var imgClear: ImageView
    @BindView(R.id.imgCloseAdmin)
    lateinit var imgCloseAdmin: ImageView
    @BindView(R.id.txtTotalSum)
    lateinit var txtTotalSum: TextView

    init {
        layout_res_id = R.layout.fragment_admin
        // The same dialog instance is reused for every row click; it cannot be dismissed by back
        // or an outside touch, and it returns its edits to this fragment.
        dialog.isCancelable = false
        dialog.dialogCommunicator = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        // Binds the @BindView fields, so they must not be read before this line or after
        // onDestroyView.
        unbinder = ButterKnife.bind(this, rootView!!)
        imgCloseAdmin.setOnClickListener { onBackPressed() }
        imgClear.setOnClickListener {
            // Clearing runs only if OK is tapped on the Snackbar; if it is not, the statistics
            // stay as they are.
            Snackbar.make(rootView!!, R.string.admin_stat_clear, Snackbar.LENGTH_LONG)
                .setAction("OK") { clearCarsListStat() }
                .show()
        }
        imgSettings.setOnClickListener { FragmentsManager.changeContentFragment(FragmentsManager.FRM_SETTING) }
        val adapterClickListener = object : AdapterClickListener {
            override fun onItemClick(position: Int, view: View) {
                // Skips building the log text when no Timber tree is planted.
                if (Timber.treeCount() > 0)
                    Timber.d("AdapterClickListener $position")
                // The adapter position is used directly as an index into act.carsList, so the rows
                // must stay in the list's order.
                dialog.setCarData(act.carsList.get(position))
                dialog.show(fragmentManager, "dlg1")
            }
        }
        carsListAdapter = CarsListAdapter(act.carsList, adapterClickListener)
        carsListAdapter.defDrawable = resources.getDrawable(R.drawable.car_convertible)//задать картинку по умолчанию
        rvCarsList.layoutManager = LinearLayoutManager(activity)
        rvCarsList.adapter = carsListAdapter
        // The resource text becomes the format pattern, with the currency appended, and the Int
        // total fills its placeholder; for example, cars with sums 100 and 250 show 350.
        val s = act.resources.getString(R.string.admin_total_text) + " " + act.currency
        txtTotalSum.text = java.lang.String.format(s, calcTotalSum())
        return rootView
    }

    override fun onStart() {
        if(Timber.treeCount() > 0)
            Timber.d("call onStart")
        super.onStart()
        // Marks this screen as current on every start, not only on first creation.
        FragmentsManager.curFragment = fragment_idx
        onShow()
        act.lockNavigationDrawer(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Does nothing if onCreateView never bound the view, because unbinder is then null.
        unbinder?.unbind()
    }

    override fun onBackPressed(): Boolean {
        if (Timber.treeCount() > 0)
            Timber.d("AdminFragment.onBackPressed")
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_MAIN)
        return true
    }

    override fun onDialogResults(car: Car) {
        if (Timber.treeCount() > 0)
            Timber.d("onDialogResults ${car.picturePath}")
        // Replaces the entry at index car.num, so num must equal the car's position in the list,
        // or another car is overwritten or set throws.
        carsListAdapter.mDataset!!.set(car.num, car)
        carsListAdapter.updateAdapterData()
        act.saveCarsList()
    }

    /**
     * Adds car.sum over every car in act.carsList; an empty list gives 0.
     */
    fun calcTotalSum(): Int {
        var sum = 0
        for (car in act.carsList) {
            sum = sum + car.sum;
        }
        return sum
    }

    /**
     * Zeroes procatsCount, cancelsCount, timeCancels and sum for every car, saves the list, and
     * only then refreshes the adapter and shows 0 as the total.
     */
    fun clearCarsListStat() {
        for (car in act.carsList) {
            car.procatsCount=0
            car.cancelsCount=0
            car.timeCancels=0
            car.sum=0
        }
        act.saveCarsList()
        carsListAdapter.updateAdapterData()
        txtTotalSum.setText("0")
        Toast.makeText(act, R.string.admin_stat_cleared, Toast.LENGTH_SHORT).show()
    }

    companion object {

        const val CLASS_NAME = "AdminFragment"
    }
}
