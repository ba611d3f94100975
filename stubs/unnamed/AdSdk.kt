// Stand-in for the ad SDK: serves no ads; no listener is ever called and show() does nothing.
package unnamed

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.obraren.sceneadsdk.adcore.ad.data.result.NativeAd
import com.obraren.sceneadsdk.adcore.core.AdWorkerParams
import com.obraren.sceneadsdk.base.common.ad.SceneAdRequest

class AdLoader(activity: Activity?, request: SceneAdRequest, params: AdWorkerParams?) {

    constructor(activity: Activity?, request: SceneAdRequest) : this(activity, request, null)

    fun setAdListener(listener: AdListenerAdapter?) {}

    fun load() {}

    fun show(activity: Activity?) {}

    fun destroy() {}
}

open class AdListenerAdapter {
    open fun onAdLoaded() {}

    open fun onAdFailed(msg: String) {}

    open fun onAdClosed() {}
}

interface AdRender

interface AdRenderFactory {
    fun getNativeAdRender(i: Int, context: Context, adContainer: ViewGroup, nativeAd: NativeAd<*>?): AdRender
}
