// Stand-in for the ad SDK's native ad: the stand-in SDK never creates one.
package com.obraren.sceneadsdk.adcore.ad.data.result

class NativeAd<T>
