package maps

import android.view.View

/** One map SDK's map view, as MapActivity shows it and forwards its lifecycle to it. */
interface MapHost {
    val view: View

    /** Shows the user's position, and centres the map on it when [follow] is set. */
    fun showLocation(latitude: Double, longitude: Double, follow: Boolean)

    fun onResume()

    fun onPause()

    fun onDestroy()
}
