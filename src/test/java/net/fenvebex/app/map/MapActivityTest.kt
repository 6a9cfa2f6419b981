package net.fenvebex.app.map

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stub.maps.StandInMapView
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(vararg permissions: String): MapActivity {
        // Permissions are granted before the activity is built, so its first start already sees
        // them.
        shadowOf(app).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** A network fix (either permission), a second after the last: the activity asks for one a second. */
    private fun fix(latitude: Double, longitude: Double) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude
            // Wall time and elapsed realtime are read after the one-second advance, so the fix
            // carries the moved clock.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        ShadowLooper.idleMainLooper()
    }

    private fun MapActivity.map() = binding.mapContainer.getChildAt(0) as StandInMapView

    @Test
    fun opensWithTheDefaultProviderFollowsFixesAndSwitchesProvider() {
        val activity = open(Manifest.permission.ACCESS_FINE_LOCATION)
        // outside China Google comes first
        assertTrue(activity.map() is com.google.android.gms.maps.MapView)
        assertEquals("Google Maps", activity.binding.spinnerProvider.selectedItem)

        fix(22.543096, 114.057865)
        assertEquals(22.543096, activity.map().centreLatitude!!, 0.0)
        assertEquals(114.057865, activity.map().centreLongitude!!, 0.0)

        // Entry 0 is the Baidu provider, as the next assertion shows.
        activity.binding.spinnerProvider.setSelection(0)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.map() is com.baidu.mapapi.map.MapView)
        // Switching replaces the Google view rather than adding a second one.
        assertEquals(1, activity.binding.mapContainer.childCount)
        fix(22.5, 114.0)
        assertEquals(22.5, activity.map().centreLatitude!!, 0.0)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun inChinaBaiduIsTheDefault() {
        assertTrue(open().map() is com.baidu.mapapi.map.MapView)
    }

    @Test
    fun draggingStopsFollowingAndTheLocateButtonResumesIt() {
        val activity = open(Manifest.permission.ACCESS_COARSE_LOCATION)
        fix(1.0, 2.0)
        // A move event counts as a drag: later fixes update the own position but not the centre.
        activity.map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        fix(3.0, 4.0)
        assertEquals(3.0, activity.map().myLatitude!!, 0.0)
        assertEquals(1.0, activity.map().centreLatitude!!, 0.0)

        // Locate resumes following, so the next fix recentres the map.
        activity.binding.btnLocate.performClick()
        fix(5.0, 6.0)
        assertEquals(5.0, activity.map().centreLatitude!!, 0.0)
    }

    @Test
    fun withoutLocationPermissionItOpensWithoutUpdates() {
        val activity = open()
        fix(1.0, 2.0)
        // With neither location permission, no fix reaches the map.
        assertNull(activity.map().myLatitude)
    }
}
