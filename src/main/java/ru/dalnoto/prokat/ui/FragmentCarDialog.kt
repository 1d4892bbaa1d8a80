/*
 * Edits one car's rental time, price and photo in a dialog. The caller must pass the car through
 * setCarData before the view is created, because onCreateView reads its picture path and onStart
 * fills the fields from it. A text watcher keeps the time field in "h:mm" form while the user
 * types. A photo chosen elsewhere arrives as an EventBus MessageEvent, so the fragment subscribes
 * in onCreateView and unsubscribes in onDestroy. Pressing Yes writes the minutes and price back
 * into the car and hands it to dialogCommunicator; Yes and No both close the dialog.
 */
package ru.dalnoto.prokat.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.rengwuxian.materialedittext.MaterialEditText
import com.squareup.picasso.Picasso

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ru.dalnoto.prokat.Main2Activity
import ru.dalnoto.prokat.R
import ru.dalnoto.prokat.model.Car
import ru.dalnoto.prokat.model.MessageEvent
import ru.dalnoto.prokat.model.MessageTarget
import ru.dalnoto.prokat.ui.base.FragmentsManager

import timber.log.Timber

class FragmentCarDialog : DialogFragment(), View.OnClickListener {
    internal val CLASS_NAME = "FragmentCarDialog"

    /**
     * Read once, when the fragment is constructed, so FragmentsManager.activity must already hold
     * a Main2Activity by then; otherwise the !! or the cast throws.
     */
    protected val act = FragmentsManager.activity!! as Main2Activity

    lateinit var txtNumber: TextView
    lateinit var metTime: MaterialEditText
    lateinit var metPrice: MaterialEditText
    lateinit var imgCarPhoto: ImageView

    /**
     * Set only through setCarData; the dialog shares this object with its caller and edits it in
     * place before returning it.
     */
    lateinit var car: Car

    lateinit var defDrawable: Drawable

    lateinit var timeTextWatcher: TextWatcher

    /**
     * Nothing in this class assigns it, so the caller must set it before Yes is pressed, or the
     * lateinit access throws.
     */
    lateinit var dialogCommunicator: DialogCommunicator

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onCreateView")
        val view = inflater.inflate(R.layout.fragment_car_dialog, null)

        txtNumber = view.findViewById(R.id.txtNumber)

        timeTextWatcher = object : TextWatcher {
            var beforeText: String = ""
            // Counts nested calls during one edit: each setText below fires this watcher again.
            // Past 50 the call resets the counter and returns without touching the text.
            var counter: Int = 0

            fun setBeforeTextVal(str: String) {
                beforeText = str
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence, startPos: Int, before: Int, count: Int) {
                if (Timber.treeCount() > 0) Timber.d("timeTextWatcher.onTextChanged $s")
                if (counter > 50) { // Защита от зацикливания.
                    counter = 0
                    return
                }
                var pos: Int = startPos

                // Only the first colon is kept, so typing a colon into "1:23" to get "1:2:3" gives
                // "1:23" again. That differs from the field, so the field is rewritten and the
                // nested call sees matching text.
                var myUnit = removeSecondDoubleDots(s.toString())
                val arr: Array<String> = myUnit.split(":").toTypedArray<String>()

                // Rewriting the field fires this watcher again; the branches below only call
                // setText when the text would change, so the nested call stops there.
                if (myUnit != metTime.text.toString()) {
                    metTime.setText(myUnit)
                    metTime.setSelection(pos)
                }
                else if (myUnit.length > metTime.maxCharacters) {
                    // Falls back to the text from before the edit, cut to the field limit if longer,
                    // and not to the new text.
                    metTime.setText(beforeText.take(metTime.maxCharacters))
                    metTime.setSelection(pos)
                }
                else if (arr.size > 1) {
                    // Minutes longer than two digits are refused: "1:234" puts back beforeText,
                    // the text from before this edit.
                    if (arr[1].length > 2) { // Проверяем разделённую часть, если больше 00, то состояние не меняем.
                        metTime.setText(beforeText)
                        metTime.setSelection(pos)
                    }
                    else { // Обрабатываем.
                        // Empty parts are filled with zero and the cursor moves right by one for
                        // each. ":5" becomes "0:5", and "5:" becomes "5:0".
                        if (arr[0].isEmpty()) {
                            arr[0] = "0"
                            pos += 1
                        }
                        if (arr[1].isEmpty()) {
                            arr[1] = "0"
                            pos += 1
                        }

                        // Minutes are capped at 59 and the cursor goes to the end: "1:75" becomes
                        // "1:59" with the cursor at 1 + 1 + 2 = 4.
                        if (arr[1].toInt() > 59) {
                            arr[1] = "59"
                            pos = arr[0].length + ":".length + arr[1].length
                        }

                        myUnit = arr[0] + ":" + arr[1]
                        if (myUnit != s.toString()) {
                            metTime.setText(myUnit)
                            metTime.setSelection(pos)
                        }
                    }
                }
                // Counts the calls of one edit; afterTextChanged resets it when the edit is done.
                counter++
            }
            override fun afterTextChanged(s: Editable) {
                counter = 0
            }
        }

        metTime = view.findViewById(R.id.metTime)
        metTime.addTextChangedListener(timeTextWatcher)

        metPrice = view.findViewById(R.id.metPrice)
        // With a currency set, the floating label becomes the hint string filled with ", " plus
        // that currency.
        if (act.currency.length > 0) { // метка с валютой.
            metPrice.setFloatingLabelText(String.format(act.resources.getText(R.string.dialog_price_hint).toString(), ", " + act.currency))
        }

        imgCarPhoto = view.findViewById(R.id.imgCarPhoto)

        imgCarPhoto.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                act.showSelectPhotoDialog()
            }
        })

        // A stored photo path is loaded from the file. With no path, the built-in car picture is
        // shown instead.
        val carPicturePath = car.picturePath
        if (carPicturePath.isNotEmpty()){
            Picasso.get().load(File(car.picturePath)).into(imgCarPhoto)
        }
        else {
            imgCarPhoto.setImageDrawable(resources.getDrawable(R.drawable.car_convertible))
        }

        val dlgBtn = view.findViewById<Button>(R.id.btnYes)
        dlgBtn.setOnClickListener(this)

        val dlgBtn2 = view.findViewById<Button>(R.id.btnNo)
        dlgBtn2.setOnClickListener(this)

        // Registration is paired with the unregister call in onDestroy, so photo events reach only
        // a live dialog.
        EventBus.getDefault().register(this)
        return view
    }

    fun setCarData(car: Car) {
        if (Timber.treeCount() > 0) Timber.d("setCarData " + car.toString())
        this.car = car
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onClick ${(v as Button).text}")

        when(v.id) {
            R.id.btnYes -> {
                // Minutes are parsed from "h:mm"; an empty or unreadable price keeps the current one.
                car.time = timeStrToInt(metTime.text.toString())
                car.price = metPrice.text.toString().toIntOrNull() ?: car.price
                dialogCommunicator.onDialogResults(car)
            }
        }
        // Runs for every click routed here, so No closes the dialog without changing the car.
        this.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onDismiss")
    }
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onCancel")
    }
    override fun onStart() {
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onStart")
        super.onStart()
        // The stored number counts from zero and is shown counting from one, so num 0 shows "1".
        txtNumber.text = (car.num + 1).toString()
        // Minutes are shown as hours and two-digit minutes: 125 gives "2:05". This setText also
        // runs the time watcher, which leaves well-formed text as it is.
        metTime.setText(String.format("%d:%02d", car.time / 60, car.time % 60))
        metPrice.setText(car.price.toString())
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard for whatever view in the activity has focus as the dialog opens.
        imm.hideSoftInputFromWindow(act.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
    override fun onStop() {
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onStop")
        super.onStop()
    }
    override fun onDestroy() {
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onDestroy")
        super.onDestroy()
        if (timeTextWatcher != null) {
            metTime.removeTextChangedListener(timeTextWatcher)
        }
        // Matches the register call in onCreateView.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (Timber.treeCount() > 0) Timber.d("$CLASS_NAME.onMessageEvent ${event.message}")
        if(event.target == MessageTarget.DialogFragment) {
            car.picturePath = event.message
            Picasso.get().load(File(car.picturePath)).into(imgCarPhoto)
        }
    }
    /**********************************************************************************************/
    /** Вспомогательные функции для истории TextEdit  */
    fun removeSecondDoubleDots(str: String): CharSequence { // Удаляем вторую точку, если она есть.
        // Copies the string one character at a time, keeping the first colon and dropping every
        // later one: "1:2:3" gives "1:23". Empty input gives an empty result.
        var destStr = ""
        var colonCount = 0
        for (i in 0..str.length - 1) {
            val unit = str.substring(i,i+1)
            if (unit == ":")
            {
                if (colonCount == 0)
                    destStr += unit
                colonCount++
            }
            else
                destStr += unit
        }
        return destStr
    }

    fun timeStrToInt(time: String): Int {
        // Empty text counts as zero minutes. Otherwise the hours are multiplied by 60 and any
        // minutes are added: "2:05" gives 125 and "3" gives 180.
        var intTime = 0
        if (time.length > 0) {
            var arr: List<String> = time.split(":")
            intTime = arr[0].toInt()*60
            if (arr.size > 1)
                intTime += arr[1].toInt()
        }
        return intTime
    }
}
