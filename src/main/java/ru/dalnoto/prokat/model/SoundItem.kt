/*
 * Holds a sound item's title together with an Int resid.
 */
package ru.dalnoto.prokat.model

class SoundItem(var title: String, var resid: Int)
