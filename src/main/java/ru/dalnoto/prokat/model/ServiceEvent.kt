/*
 * MessageEvent that also carries an Int timer value.
 */
package ru.dalnoto.prokat.model

class ServiceEvent(target: MessageTarget, message: String, var timer: Int) : MessageEvent(target, message) {

}
