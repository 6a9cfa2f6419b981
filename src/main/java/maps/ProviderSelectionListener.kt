package maps

import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.Lifecycle
import net.fenvebex.app.map.MapActivity

/**
 * Builds the selected provider's map into the activity in place of the previous one. Dragging the map stops it
 * following the user until the locate button is pressed.
 */
class ProviderSelectionListener(
    private val activity: MapActivity,
    private val providers: List<MapProviders.Provider>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.mapHost?.let { it.onPause(); it.onDestroy() }
        val host = providers[position].create(activity)
        host.view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_MOVE) activity.followUser = false
            false
        }
        activity.binding.mapContainer.removeAllViews()
        activity.binding.mapContainer.addView(host.view)
        activity.mapHost = host
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) host.onResume()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
