package location

import android.location.Location
import android.location.LocationListener
import net.fenvebex.app.map.MapActivity

/** Shows each fix on the activity's map, which follows it while the activity's followUser is set. */
class GpsLocationListener(private val activity: MapActivity) : LocationListener {
    override fun onLocationChanged(location: Location) {
        activity.mapHost?.showLocation(location.latitude, location.longitude, activity.followUser)
    }
}
