/*
 * Event that pairs a MessageTarget with a text message, and is open so ServiceEvent can extend it.
 */
package ru.dalnoto.prokat.model

open class MessageEvent(var target: MessageTarget, var message: String) {
}
