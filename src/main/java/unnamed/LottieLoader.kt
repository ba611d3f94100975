package unnamed

import android.content.Context
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

object LottieLoader {

    /**
     * Plays the Lottie file at [assetPath] (under assets/) in a loop; an empty path changes nothing.
     */
    fun load(context: Context?, view: LottieAnimationView?, assetPath: String) {
        if (view == null || assetPath.isEmpty()) return
        view.setAnimation(assetPath)
        view.repeatCount = LottieDrawable.INFINITE
        view.playAnimation()
    }

    /**
     * Stops any animation and shows the drawable [resId].
     */
    fun load(context: Context?, view: LottieAnimationView?, resId: Int) {
        view?.cancelAnimation()
        view?.setImageResource(resId)
    }
}
