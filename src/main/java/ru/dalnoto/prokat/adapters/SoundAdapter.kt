/*
 * Shows the titles of SoundItem entries in a selector: the closed view uses the platform's
 * single-line list item, while each dropdown row uses the platform's dropdown item with equal
 * padding on all four sides. Both methods reuse the recycled view they are given and inflate a new
 * one only when none is passed.
 */
package ru.dalnoto.prokat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import ru.dalnoto.prokat.model.SoundItem

class SoundAdapter(context: Context, items: ArrayList<SoundItem>) :
        ArrayAdapter<SoundItem>(context, android.R.layout.simple_list_item_1, items) {

    override fun getView(position:Int, convertView: View?, parent: ViewGroup): View {
        // используем convertView, если он доступен
        val soundItem = getItem(position)
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null)
        view.findViewById<TextView>(android.R.id.text1).text = soundItem.title

        return view
    }

    // отдельный отступ для пунктов выпадающего списка, в dp
    val dropdownItemsPadding = 8

    override fun getDropDownView(position:Int, convertView: View?, parent: ViewGroup): View {
        // используем convertView, если он доступен
        val soundItem = getItem(position)
        val view = convertView ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_dropdown_item_1line, null)
        view.findViewById<TextView>(android.R.id.text1).text = soundItem.title
        val s = context.resources.displayMetrics.density
        // Converts dp to pixels and rounds to nearest: at density 2.0, 2.0 × 8 + 0.5 = 16.5, which
        // truncates to 16 pixels.
        val padding = (s * dropdownItemsPadding + 0.5f).toInt()
        view.setPadding(padding,padding,padding,padding)
        return view
    }
}
