package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.callbacks.reportLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the latest fix from the LocationManager (GPS with the fine permission, the network with either) and reports
 * each fix to the platform as [label]'s position. Without a location permission it stays without a fix.
 */
class GpsTracker(
    private val context: Context, private val scope: CoroutineScope, private val label: String
) : LocationListener {
    @JvmField @Volatile var latitude: Double? = null
    @JvmField @Volatile var longitude: Double? = null
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun start() {
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return
        try {
            if (fine) locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper())
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    fun stop() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
        val accuracy = if (location.hasAccuracy()) location.accuracy else null
        val altitude = if (location.hasAltitude()) location.altitude.toFloat() else null
        val speed = if (location.hasSpeed()) location.speed else null
        scope.launch {
            reportLocation(location.provider ?: "", label, location.latitude, location.longitude, accuracy, altitude, speed)
        }
    }

    companion object {
        const val INTERVAL_MS = 5000L
    }
}
