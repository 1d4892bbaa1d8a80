package ru.dalnoto.prokat.adapters

import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.io.File

import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.model.Car

class CarsListAdapter(var mDataset: ArrayList<Car>?, onClickListener: AdapterClickListener) :
    RecyclerView.Adapter<CarsListAdapter.ViewHolder>() {

    // According to Kotlin language, lateinit var is used to declare variables to be
    // initialized later. It cannot be used with types that are primitive to Kotlin
    // (Int, Long etc) and their nullable counterparts and it's not allowed to use a custom
    // getter or setter.

    lateinit var defDrawable : Drawable

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val txtNumber        : TextView        = v.findViewById(R.id.txtNumber)
        val imgCarPhoto      : ImageView       = v.findViewById(R.id.imgCarPhoto)
        val txtTime          : TextView        = v.findViewById(R.id.txtTime)
        val txtPrice         : TextView        = v.findViewById(R.id.txtPrice)
        var txtProcatsCount  : TextView        = v.findViewById(R.id.txtProcatsCount)
        val txtCancelsCount  : TextView        = v.findViewById(R.id.txtCancelsCount)
        val txtTimeCancels   : TextView        = v.findViewById(R.id.txtTimeCancels)
        val txtSum           : TextView        = v.findViewById(R.id.txtSum)

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Устанавливаю слушателя из вызывающей процедуры
            clickListener.onItemClick(adapterPosition, view)
        }
    }

    companion object {

        /**
         * The listener lives in the companion object, so it is shared by every adapter instance;
         * the most recently constructed adapter's listener receives clicks from all of them.
         */
        private lateinit var clickListener: AdapterClickListener   // здесь буду использовать в процедурах

        private val CLASS_NAME : String = (CarsListAdapter::class.java).simpleName
    }

    init {
        clickListener = onClickListener            // Устанавливаю свой CLICK слушатель
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarsListAdapter.ViewHolder {
        // create a new view
        var holder: CarsListAdapter.ViewHolder? = null
        try {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.car_row, parent, false)
            holder = CarsListAdapter.ViewHolder(view)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If inflation throws, holder stays null and this line throws NullPointerException, so the
        // logged exception is followed by a crash.
        return holder!!
    }

    // onBindViewHolder() : - Viewholder object on the basis of the ArrayList data
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from data set at this position
        // - replace the contents of the view with that element

        val car =  mDataset!![position]

        // bind data to components within each row
        holder.txtNumber.setText((car.num + 1).toString())

        // defDrawable must be assigned before the first row without a picture is bound, or the
        // lateinit access throws.
        if (car.picturePath.isNotEmpty()) {
            val myFile = File(car.picturePath)
            Picasso.get().load(myFile).into(holder.imgCarPhoto)
        } else {
            holder.imgCarPhoto.setImageDrawable(defDrawable)
        }

        var minutes  : Int = car.time
        var hh       : Int
        var mm       : Int
        // car.time holds minutes; for example 135 becomes hh 2 and mm 15, shown as "2:15".
        hh  = minutes / 60                    // часы
        mm  = minutes % 60                    // минуты
        holder.txtTime.setText(String.format("%d:%02d", hh, mm))

        holder.txtPrice.setText(car.price.toString())
        holder.txtProcatsCount.setText(car.procatsCount.toString())
        holder.txtCancelsCount.setText(car.cancelsCount.toString())

        minutes    = car.timeCancels
        hh         = minutes / 60                    // часы
        mm         = minutes % 60                    // минуты
        holder.txtTimeCancels.setText(String.format("%d:%02d", hh, mm))

        holder.txtSum.setText(car.sum.toString())
    }

    // This method simply returns the number of items to display. It is used behind
    // the scenes to help layout the Views and for animations.
    override fun getItemCount(): Int {
        // mDataset must be non-null by the time the layout manager asks for the count, otherwise
        // this throws.
        return mDataset!!.size
    }

    // Функция внешнего обновления данных адаптера
    fun updateAdapterData() {
        // The whole list is redrawn, so callers may change mDataset in place or replace it before
        // calling this.
        notifyDataSetChanged()
    }
}
