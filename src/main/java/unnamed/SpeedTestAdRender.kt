package unnamed

import android.app.Activity
import android.view.ViewGroup

/**
 * Renders the speed test result banner into its container. The ad SDK serves no ads here, so
 * there is nothing to draw: it only keeps the page and the container.
 */
class SpeedTestAdRender(private val activity: Activity?, private val container: ViewGroup?) : AdRender
