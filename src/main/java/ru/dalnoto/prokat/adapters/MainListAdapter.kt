package ru.dalnoto.prokat.adapters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date

import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.model.Car

import timber.log.Timber

/**
 * При создании в него передают массив автомобилей dataSet.
 * Здесь переопределены все методы адаптера.
 * Цвет фона ячейки меняется в зависимости от стадии проката в makeCarCellStarted, makeCarCellReady и makeCarCellFinished,
 * ячейки запущенных машин мигают, в режиме longClick ячейка открывается долгим нажатием.
 */

class MainListAdapter(var mDataset: ArrayList<Car>?, onClickListener: AdapterClickListener) : RecyclerView.Adapter<MainListAdapter.ViewHolder>() {

    lateinit var defDrawable: Drawable
    /**
     * Cache is keyed by car.num, so two cars sharing a num share one photo; entries persist until
     * imagesCache is replaced or cleared.
     */
    var imagesCache: HashMap<Int, Drawable> = HashMap()
    var enableBlink = true

    init {
        clickListener = onClickListener
    }

    companion object {
        private const val CLASS_NAME = "MainListAdapter"
        /**
         * Held in the companion, so every adapter instance shares the listener of the most
         * recently constructed one; ViewHolder reads it statically.
         */
        private lateinit var clickListener: AdapterClickListener
        /**
         * Companion-level state: setLongClick, setImgSize and setCurrencyTitle affect all
         * MainListAdapter instances at once.
         */
        private var longClick = false
        private const val row_layout_id = R.layout.main_row
        private var imgWidth = 256
        private var imgHeight = 160
        private var currencyTitle = ""
    }

    fun setImgSize(width: Int, height: Int) {
        imgWidth = width
        imgHeight = height
    }

    fun setCurrencyTitle(cur: String) {
        currencyTitle = cur
    }

    fun setLongClick(lcValue: Boolean) {
        longClick = lcValue
    }

    // Класс ViewHolder объявлен в пределах класса адаптера, он хранит ссылки на виджеты строки списка,
    // чтобы не искать их каждый раз заново.
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {
        val rootView: View = v
        var txtBg = v.findViewById<TextView>(R.id.txtBg)
        var txtNumber = v.findViewById<TextView>(R.id.txtNumber)
        var imgCardPhoto = v.findViewById<ImageView>(R.id.imgCardPhoto)
        var txtCardTime = v.findViewById<TextView>(R.id.txtCardTime)
        var txtCardTimerTitle = v.findViewById<TextView>(R.id.txtCardTimerTitle)
        var txtCardTimer = v.findViewById<TextView>(R.id.txtCardTimer)
        var txtCardStartTitle = v.findViewById<TextView>(R.id.txtCardStartTitle)
        var txtCardStart = v.findViewById<TextView>(R.id.txtCardStart)
        var txtCardPriceTitle = v.findViewById<TextView>(R.id.txtCardPriceTitle)
        var txtCardPrice = v.findViewById<TextView>(R.id.txtCardPrice)

        init {
            v.setOnClickListener(this)
            // в режиме longClick ячейка открывается долгим нажатием
            v.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // в режиме longClick обычный клик ячейку не открывает, только подсказку выведем
            if (longClick) {
                Toast.makeText(v.context, R.string.main_click_hint, Toast.LENGTH_SHORT).show()
            } else clickListener.onItemClick(adapterPosition, v)           // иначе открываем ячейку
        }

        override fun onLongClick(v: View): Boolean {
            if (longClick) {
                clickListener.onItemClick(adapterPosition, v)
            }
            // Returning true consumes the long press even when longClick is off, so no regular
            // click follows it.
            return true
        }

        fun makeCarCellStarted() {
            txtBg.setBackgroundColor(txtBg.context.resources
                    .getColor(R.color.yellowCard))
            setColorForInfoTexts(R.color.colorBlack)
        }

        fun makeCarCellReady() {
            txtBg.setBackgroundColor(txtBg.context.resources
                    .getColor(R.color.greenCard))
            setColorForInfoTexts(R.color.white)
        }

        fun makeCarCellFinished() {
            txtBg.setBackgroundColor(txtBg.context.resources
                    .getColor(R.color.redCard))
            setColorForInfoTexts(R.color.white)
        }

        fun setColorForInfoTexts(color: Int) {
            val c = txtBg.context.resources.getColor(color)
            txtCardTimerTitle.setTextColor(c)
            txtCardTimer.setTextColor(c)
            txtCardStartTitle.setTextColor(c)
            txtCardStart.setTextColor(c)
            txtCardPriceTitle.setTextColor(c)
            txtCardPrice.setTextColor(c)
        }

        fun fadeCardAnimation() {
            // Fades fully out in 250 ms and back in, repeating forever until clearAnimation is
            // called.
            val fadeBlink = AlphaAnimation(1f, 0f).apply {
                duration = 250
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            txtBg.startAnimation(fadeBlink)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Checked first so the tag string is not concatenated when no tree is planted.
        if (Timber.treeCount() > 0) Timber.d(CLASS_NAME + ".onCreateViewHolder")

        val view = LayoutInflater.from(parent.context)
                .inflate(row_layout_id, parent, false)
        // высота ячейки - половина высоты списка
        val cellHeight = parent.measuredHeight / 2
        // Cast assumes the RecyclerView uses a GridLayoutManager; another layout manager would
        // throw here.
        val lp = view.layoutParams as GridLayoutManager.LayoutParams
        lp.height = cellHeight
        view.layoutParams = lp
        // для смены названия валюты в списке справа от цены
        view.findViewById<TextView>(R.id.txtCardPriceTitle).text = currencyTitle
        // возвращаем вью, запакованное во вьюхолдер
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // в данной конкретной ячейке берется соответствующий объект Car
        val carOfList = mDataset!![position]
        // номер машины, начиная с единицы
        holder.txtNumber.text = (carOfList.num + 1).toString()
        // время проката
        val visitMin = carOfList.time / 60
        val visitSec = carOfList.time % 60
        // Seconds as M:SS, e.g. 125 becomes "2:05"; minutes are not wrapped into hours.
        holder.txtCardTime.text = String.format("%d:%02d", visitMin, visitSec)
        // оставшееся время
        val visitTimerMin = carOfList.timer / 60
        val visitTimerSec = carOfList.timer % 60
        holder.txtCardTimer.text = String.format("%d:%02d", visitTimerMin, visitTimerSec)
        // фото транспортного средства
        if (carOfList.picturePath.isNotEmpty()) {
            setCardPhoto(holder.imgCardPhoto, carOfList)
            // если не будет фото
        } else holder.imgCardPhoto.setImageDrawable(defDrawable)
        // время начала проката
        val st = if (carOfList.start > 0) SimpleDateFormat("HH:mm")
                .format(Date(carOfList.start * 1000))
        else "00:00"
        holder.txtCardStart.text = st

        holder.txtCardPrice.text = "${carOfList.price}"

        if (carOfList.started) {
            if (carOfList.timer > 0) holder.makeCarCellStarted()
            else holder.makeCarCellFinished()
            // Animation is started on every bind, restarting the blink cycle each time the row is
            // refreshed.
            if (enableBlink)
                holder.fadeCardAnimation()
        } else {
            holder.makeCarCellReady()
            // Rows are recycled, so a blink started for a running car must be cleared when the
            // holder shows a ready one.
            holder.txtBg.clearAnimation()
        }
    }

    // количество машин в списке
    override fun getItemCount(): Int {
        // Throws if mDataset is null; the list must be set before the RecyclerView queries the
        // count.
        return mDataset!!.size
    }

    @SuppressLint("SetTextI18n")
    fun setCardPhoto(image: ImageView, car: Car) {
        if (!imagesCache.containsKey(car.num)) {
            // загружаем из файла уменьшенную копию и масштабируем до imgWidth x imgHeight
            val bmOptions = BitmapFactory.Options()
                    .apply { inSampleSize = 8 }
            val bmSample = BitmapFactory.decodeFile(car.picturePath, bmOptions)
            // decodeFile returns null for a missing or unreadable file: the cell shows the default
            // picture, as for a car without a photo.
            if (bmSample == null) {
                image.setImageDrawable(defDrawable)
                return
            }
            val bmScale = Bitmap.createScaledBitmap(bmSample, imgWidth, imgHeight, true)
            image.setImageBitmap(bmScale)
            // закешируем прорисованное изображение по номеру машины
            imagesCache[car.num] = image.drawable
        } else { // если прорисованное лежит в кэше, то используем его из кэша
            image.setImageDrawable(imagesCache[car.num])
        }
    }

    // перерисовать весь список
    fun updateAdapterData() = notifyDataSetChanged()
}
