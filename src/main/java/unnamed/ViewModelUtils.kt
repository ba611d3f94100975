package unnamed

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Activity-scoped view models and lifecycle owners, found from a view's context.
 */
object ViewModelUtils {

    fun <T : ViewModel> getViewModel(context: Context, modelClass: Class<T>): T? {
        val activity = findActivity(context) ?: return null
        return ViewModelProvider(activity).get(modelClass)
    }

    fun getLifecycleOwner(context: Context): LifecycleOwner? {
        return findActivity(context)
    }

    private fun findActivity(context: Context): FragmentActivity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is FragmentActivity) return current
            current = current.baseContext
        }
        return null
    }
}
