package ru.dalnoto.prokat.utils

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

/**
 * Loads sounds by resource id into a SoundPool and plays them.
 */
class SoundsManager(val context: Context) {
    val soundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 0)
    private val soundIds = HashMap<Int, Int>()

    fun loadSound(resId: Int) {
        soundIds[resId] = soundPool.load(context, resId, 1)
    }

    /**
     * Returns the stream id, or 0 when nothing plays; loop repeats the sound until stopSound.
     */
    fun playSound(resId: Int, loop: Boolean): Int {
        val soundId = soundIds[resId] ?: return 0
        return soundPool.play(soundId, 1f, 1f, 1, if (loop) -1 else 0, 1f)
    }

    fun stopSound(streamId: Int) {
        soundPool.stop(streamId)
    }
}
