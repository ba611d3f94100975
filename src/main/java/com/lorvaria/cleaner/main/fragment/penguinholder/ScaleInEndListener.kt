/*
 * Listener for the grow half of the head scale animation: when the set ends, it runs the optional
 * callback, and its start, cancel and repeat hooks do nothing.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.animation.Animator
import android.animation.ObjectAnimator

class ScaleInEndListener(
    private val scaleX: ObjectAnimator,
    private val scaleY: ObjectAnimator,
    private val onEnd: (() -> Unit)?
) :
    Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {
        onEnd?.invoke()
    }

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}

}
