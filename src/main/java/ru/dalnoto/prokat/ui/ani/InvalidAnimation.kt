/*
 * Starts the animation on the view as soon as it is built, then replays it each time it ends,
 * count more times.
 */
package ru.dalnoto.prokat.ui.ani

import android.view.View
import android.view.animation.Animation

class InvalidAnimation(var view: View, var animation: Animation, var count: Int):Animation.AnimationListener {

    init {
        animation.setAnimationListener(this)
        view.startAnimation(animation)
    }

    override fun onAnimationRepeat(anim: Animation) {
    }

    // replays the animation until the remaining count is used up
    override fun onAnimationEnd(anim: Animation) {
        // The check uses count before the decrement: count 2 gives two replays, three plays in
        // all, and zero or less gives none.
        if( count-- > 0 ) view.startAnimation( animation );
    }

    override fun onAnimationStart(anim: Animation) {
    }
}
