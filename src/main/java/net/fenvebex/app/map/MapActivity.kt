/*
 * Shows a map screen where the user picks a map provider from a spinner, with a default chosen
 * from the device locale. Location updates go to a listener only while the activity is resumed.
 * onCreate fills the spinner and passes selection handling to ProviderSelectionListener, giving it
 * this activity and the provider list. Resume, pause and destroy calls are forwarded to mapHost
 * whenever it is set. The locate button sets followUser back to true.
 */
package net.fenvebex.app.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import location.GpsLocationListener
import maps.MapHost
import maps.MapProviderType
import maps.MapProviders
import maps.ProviderSelectionListener
import net.fenvebex.app.R
import net.fenvebex.app.databinding.ActivityMapBinding
import java.util.Locale

class MapActivity : AppCompatActivity() {

    lateinit var binding: ActivityMapBinding
    /**
     * Null until something assigns it, and every lifecycle forward uses a safe call, so a missing
     * map host is skipped.
     */
    var mapHost: MapHost? = null
    lateinit var locationManager: LocationManager

    var followUser = true
    /**
     * Built with this activity when the activity is constructed. The same instance is registered
     * and later removed, so removeUpdates matches both registrations.
     */
    val locationListener: LocationListener = GpsLocationListener(this)

    companion object {

        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        setSupportActionBar(findViewById<Toolbar?>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.menu_map))
        val providers = MapProviders.all.toList()

        // With no providers, a toast is shown and the activity finishes before any spinner is
        // built.
        if (providers.isEmpty()) {
            Toast.makeText(this, R.string.map_no_provider, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val labels = providers.map { it.label }
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerProvider.adapter = adapter

        // 优先默认: 中国→百度(其次高德); 海外→谷歌(其次高德、百度); 兜底→首个 Provider
        val preferred = if (Locale.getDefault().country.equals("CN", ignoreCase = true)) {
            MapProviders.find(MapProviderType.BAIDU) ?: MapProviders.find(MapProviderType.AMAP)
        } else {
            MapProviders.find(MapProviderType.GOOGLE)
                ?: MapProviders.find(MapProviderType.AMAP)
                ?: MapProviders.find(MapProviderType.BAIDU)
        } ?: MapProviders.all.firstOrNull()
        // Example: with locale country US and providers [AMAP, GOOGLE], preferred is GOOGLE and
        // the index is 1. If preferred is null or absent from the list, indexOfFirst gives -1 and
        // index 0 is used.
        val defaultIndex = providers.indexOfFirst { it.id == preferred?.id }.takeIf { it >= 0 } ?: DEFAULT_INDEX
        binding.spinnerProvider.setSelection(defaultIndex)
        binding.spinnerProvider.onItemSelectedListener = ProviderSelectionListener(this, providers)
        // “我的位置”按钮：重新启动跟随当前位置。
        binding.btnLocate.setOnClickListener { followUser = true }
    }

    override fun onResume() {
        super.onResume()
        mapHost?.onResume()
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // GPS updates need fine permission, while network updates are requested with either
        // permission, every 1000 ms with no minimum distance. Any exception is swallowed, so the
        // map stays open without location.
        if (fine || coarse) {
            try {
                if (fine) locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0f, locationListener)
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0f, locationListener)
            } catch (_: Exception) {}
        }
    }

    override fun onPause() {
        mapHost?.onPause()
        // Unregisters the listener from every provider it was registered with; exceptions are
        // ignored.
        try { locationManager.removeUpdates(locationListener) } catch (_: Exception) {}
        super.onPause()
    }

    override fun onDestroy() {
        mapHost?.onDestroy(); super.onDestroy()
    }

    /**
     * The toolbar up arrow simply finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish(); return true
    }
}
