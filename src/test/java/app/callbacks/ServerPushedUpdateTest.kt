/*
 * Robolectric tests of over-the-air updates pushed by the test platform's server. A published
 * release pushed to the signed-in device is downloaded in the background, announced through a
 * notification and saved as the APK file, and a second push reports it as already downloaded
 * without another APK request. Publishing the installed version yields an up-to-date status.
 */
package app.callbacks

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.service.handlers.AppUpdater
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.Platform
import testsupport.signIn
import testsupport.until

@RunWith(RobolectricTestRunner::class)
class ServerPushedUpdateTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var platform: Platform
    private val server get() = platform.server

    @Before
    fun setUp() {
        // FileProvider keeps its roots once per process; every Robolectric test has new directories
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        platform = Platform()
        server.addDevice("DEV-1", "tok-1", "Unit 1", "general")
        // Each test registers one device and signs it in before service() is read.
        signIn("DEV-1", "tok-1")
    }

    @After
    fun tearDown() {
        platform.stop()
    }

    private fun registered() = platform.service()

    /**
     * Title of the notification with id 777, or null when none is posted.
     */
    private fun otaTitle() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(777)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun pushedReleaseDownloadsInTheBackgroundThenOffersInstall() {
        val service = registered()
        // Bytes cycle through 0..250, so a truncated or reordered download fails the array
        // compare.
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
        // Exactly one GET on the APK path shows that the second push reused the file.
        assertEquals(1, server.updates.requests.count { it.startsWith("GET /api/app/apk/2") })
    }

    @Test
    fun pushedInstalledVersionShowsUpToDate() {
        val service = registered()
        // The expected status names the published version, so this relies on it matching the app's
        // installed version.
        server.updates.publish("1.4.53", 1, ByteArray(10), false, "")
        server.pushOtaConfig("DEV-1")
        until("up to date") { service.statusText.value == "Up to date (v1.4.53)" }
    }
}
