package net.fenvebex.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.service.handlers.PocServiceTask
import net.fenvebex.app.model.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stub.platform.PlatformServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LocationReportTest {
    private lateinit var server: PlatformServer
    private var controller: ServiceController<PocService>? = null
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val port = ServerSocket(0).use { it.localPort }
        server = PlatformServer(port).start()
        server.addDevice("DEV-1", "tok-1", "Unit 1", "general")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ctx.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:$port")
            .putString("device_id", "DEV-1").putString("token", "tok-1").apply()
    }

    @After
    fun tearDown() {
        controller?.destroy()
        server.stop()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            ShadowLooper.idleMainLooper()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun startRegistered(): PocService {
        controller = Robolectric.buildService(PocService::class.java).create()
        val service = controller!!.get()
        until("registered") { service.connectionState.value == ConnectionState.REGISTERED }
        return service
    }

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
        ctx.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit().putBoolean("gps_enabled", true).apply()
        val service = startRegistered()
        fix(31.230416, 121.473701)
        until("position") { server.device("DEV-1").lat != null }
        assertEquals(31.230416, server.device("DEV-1").lat!!, 0.0)
        assertEquals(121.473701, server.device("DEV-1").lng!!, 0.0)
        // the location pair the service hands out (SOS)
        assertEquals(Pair(31.230416, 121.473701), PocServiceTask(service, 2).invoke())
    }

    @Test
    fun withGpsOffNoFixIsTrackedOrReported() {
        val service = startRegistered()
        fix(31.230416, 121.473701)
        assertNull(PocServiceTask(service, 2).invoke())
        assertNull(server.device("DEV-1").lat)
    }
}
