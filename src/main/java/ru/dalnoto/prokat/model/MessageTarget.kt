/*
 * Lists the kinds of receivers a MessageEvent can be addressed to.
 */
package ru.dalnoto.prokat.model

enum class MessageTarget {
    Activity, Fragment, Service, DialogFragment,MainFragment

}
