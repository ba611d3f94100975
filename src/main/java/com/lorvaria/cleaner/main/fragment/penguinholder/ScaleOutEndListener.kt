/*
 * Chains the head scale animation: when the shrink set ends, it runs the optional callback and
 * then starts the grow set. Android also calls onAnimationEnd after a cancel, so a cancelled
 * shrink still starts the grow set.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator

class ScaleOutEndListener(
    private val scaleX: ObjectAnimator,
    private val scaleY: ObjectAnimator,
    private val onEnd: (() -> Unit)?,
    private val scaleInSet: AnimatorSet
) :
    Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {
        onEnd?.invoke()
        scaleInSet.start()
    }

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}

}
