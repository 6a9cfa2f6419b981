/*
 * Feeds a GPS fix through the shadow LocationManager for a signed-in DEV-1. With the gps_enabled
 * preference on, the platform should store the fix as the device's position and
 * PocServiceTask(service, 2) should return it as a pair. With the preference unset, neither should
 * happen.
 */
package net.fenvebex.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.service.handlers.PocServiceTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform
import testsupport.prefs
import testsupport.signIn
import testsupport.until

@RunWith(RobolectricTestRunner::class)
class LocationReportTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        platform = Platform()
        server.addDevice("DEV-1", "tok-1", "Unit 1", "general")
        // Granted before sign-in and the service start, so the permission already holds when the
        // service first runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("DEV-1", "tok-1")
    }

    @After
    fun tearDown() {
        platform.stop()
    }

    private fun startRegistered() = platform.service()

    /**
     * Builds a fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * time, and hands it to the shadow LocationManager. It then idles the main looper so listener
     * callbacks run before it returns.
     */
    private fun fix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(location)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aLocationManagerFixReachesThePlatformAsTheDevicesPosition() {
        // Set before the service starts; the second test never sets it.
        prefs().edit().putBoolean("gps_enabled", true).apply()
        val service = startRegistered()
        fix(31.230416, 121.473701)
        until("position") { server.device("DEV-1").lat != null }
        // A delta of 0.0 means the coordinates must arrive unchanged.
        assertEquals(31.230416, server.device("DEV-1").lat!!, 0.0)
        assertEquals(121.473701, server.device("DEV-1").lng!!, 0.0)
        // the location pair the service hands out (SOS)
        assertEquals(Pair(31.230416, 121.473701), PocServiceTask(service, 2).invoke())
    }

    @Test
    fun withGpsOffNoFixIsTrackedOrReported() {
        val service = startRegistered()
        fix(31.230416, 121.473701)
        // Even after a fix is simulated, the task yields null and the server has no latitude for
        // the device.
        assertNull(PocServiceTask(service, 2).invoke())
        assertNull(server.device("DEV-1").lat)
    }
}
