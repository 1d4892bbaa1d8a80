package ru.dalnoto.prokat.ui.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Base of the app's screens: inflates layout_res_id, and lets FragmentsManager and Back reach the
 * screen through onShow and onBackPressed.
 */
open class MyFragment : Fragment() {
    var layout_res_id: Int = 0
    var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(layout_res_id, container, false)
        return rootView
    }

    open fun onShow() {
    }

    /**
     * Returns true when the screen has handled Back itself.
     */
    open fun onBackPressed(): Boolean = false
}
