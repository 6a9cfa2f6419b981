package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Keeps the latest fix from the LocationManager (GPS with the fine permission, the network with either) and hands
 * each fix to [onFix]. Without a location permission it stays without a fix.
 */
class GpsTracker(private val context: Context, private val onFix: (Location) -> Unit = {}) : LocationListener {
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
        onFix(location)
    }

    companion object {
        const val INTERVAL_MS = 5000L
    }
}
