package app.callbacks

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.service.handlers.AppUpdater
import net.fenvebex.app.PocService
import net.fenvebex.app.model.ConnectionState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class ServerPushedUpdateTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: PlatformServer
    private lateinit var controller: ServiceController<PocService>

    @Before
    fun setUp() {
        // FileProvider keeps its roots once per process; every Robolectric test has new directories
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        val port = ServerSocket(0).use { it.localPort }
        server = PlatformServer(port).start()
        server.addDevice("DEV-1", "tok-1", "Unit 1", "general")
        ctx.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:$port")
            .putString("device_id", "DEV-1").putString("token", "tok-1").apply()
    }

    @After
    fun tearDown() {
        controller.destroy()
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

    private fun registered(): PocService {
        controller = Robolectric.buildService(PocService::class.java).create()
        val service = controller.get()
        until("registered") { service.connectionState.value == ConnectionState.REGISTERED }
        return service
    }

    private fun otaTitle() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(777)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun pushedReleaseDownloadsInTheBackgroundThenOffersInstall() {
        val service = registered()
        val apk = ByteArray(30_000) { (it % 251).toByte() }
        server.updates.publish("2.0", 2, apk, false, "")
        server.pushOtaConfig("DEV-1")
        until("downloading status") { service.statusText.value == "Downloading update v2.0…" }
        until("update ready") { service.statusText.value == "Update ready" }
        assertEquals("SampleApp v2.0 下载完成", otaTitle())
        assertArrayEquals(apk, AppUpdater.getApkFile(ctx).readBytes())

        // pushed again: the downloaded version is not fetched twice
        server.pushOtaConfig("DEV-1")
        until("downloaded status") { service.statusText.value == "Update v2.0 already downloaded" }
        assertEquals(1, server.updates.requests.count { it.startsWith("GET /api/app/apk/2") })
    }

    @Test
    fun pushedInstalledVersionShowsUpToDate() {
        val service = registered()
        server.updates.publish("1.4.53", 1, ByteArray(10), false, "")
        server.pushOtaConfig("DEV-1")
        until("up to date") { service.statusText.value == "Up to date (v1.4.53)" }
    }
}
