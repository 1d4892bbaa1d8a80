/*
 * Callback that CarsListAdapter's row holders call with the clicked row's adapter position and
 * view.
 */
package ru.dalnoto.prokat.adapters

import android.view.View

interface AdapterClickListener {
    fun onItemClick(position: Int, view: View)
}
