// Stand-in for the ad SDK's ad request: names an ad position.
package com.obraren.sceneadsdk.base.common.ad

class SceneAdRequest(val adPosition: String)
