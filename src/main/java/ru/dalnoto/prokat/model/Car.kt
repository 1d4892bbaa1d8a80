package ru.dalnoto.prokat.model

/**
 * One rental car: its ride length and price, the state of the current ride and its statistics.
 * Times are in seconds; start is in epoch seconds. The list is stored as Gson JSON.
 */
class Car(var num: Int) {
    var time: Int = 600
    var timer: Int = 0
    var start: Long = 0
    var started: Boolean = false
    var counted: Boolean = false
    var enabled: Boolean = true
    var price: Int = 100
    var sum: Int = 0
    var procatsCount: Int = 0
    var cancelsCount: Int = 0
    var timeCancels: Int = 0
    var picturePath: String = ""
}
