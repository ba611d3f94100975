/*
 * Listener for the shrink half of the header's scale animation. It ends by handing over to the
 * grow set.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator

class ScaleDownListener( private val scaleX: ObjectAnimator,
                         private val scaleY: ObjectAnimator,
                         private val onEnd: (() -> Unit)?,private val growSet:AnimatorSet): Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {

    }

    /**
     * Android also calls onAnimationEnd after a cancel, so the callback runs and then the grow set
     * starts either way.
     */
    override fun onAnimationEnd(animation: Animator?) {
        onEnd?.invoke()
        growSet.start()
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationStart(animation: Animator?) {

    }
}
