// Stand-in for the ad SDK's ad parameters: the stand-in SDK serves no ads, so nothing is kept.
package com.obraren.sceneadsdk.adcore.core

import android.view.ViewGroup
import unnamed.AdRenderFactory

class AdWorkerParams {
    fun setBannerContainer(container: ViewGroup?) {}

    fun setCusStyleRenderFactory(factory: AdRenderFactory) {}
}
