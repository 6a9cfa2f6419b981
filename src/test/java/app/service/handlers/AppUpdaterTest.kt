package app.service.handlers

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import net.fenvebex.app.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startServer() {
        NoticeClient.disconnect()
        // FileProvider keeps its roots once per process; every Robolectric test has new directories
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        platform = Platform()
    }

    @After
    fun stopServer() {
        screens.forEach { it.pause().stop().destroy() }
        platform.stop()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The main screen starts, and with it the update check (ActivityStartupTask). */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()

    private fun logged(text: String) = ShadowLog.getLogsForTag("AppUpdater").any { it.msg == text }

    private fun otaNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(777)

    private fun dialogShown(): AlertDialog {
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun apk(size: Int, seed: Int) = ByteArray(size) { (it * seed).toByte() }

    @Test
    fun newerVersionOffersUpdateThenDownloadsAndPromptsInstall() {
        val bytes = apk(50_000, 7)
        server.updates.publish("2.0", 2, bytes, false, "faster talk")
        startMain()

        val dialog = dialogShown()
        assertEquals("发现新版本 v2.0", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("faster talk"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("install prompt") { otaNotification()?.extras?.getString(Notification.EXTRA_TITLE)?.contains("下载完成") == true }
        assertTrue(server.updates.requests.contains("GET /api/app/apk/2"))
        assertArrayEquals(bytes, AppUpdater.getApkFile(app).readBytes())
        val install = shadowOf(otaNotification()!!.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("net.fenvebex.app.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun laterStoresIgnoredVersionAndItIsNotOfferedAgain() {
        server.updates.publish("3.0", 3, apk(1000, 3), false, "")
        startMain()
        val dialog = dialogShown()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, app.getSharedPreferences("app_updater", Context.MODE_PRIVATE).getInt("ignored_version_code", -1))

        // the next start of the app (a new process: nothing shown yet in it)
        AppUpdater::class.java.getDeclaredField("lastShownVersion").apply { isAccessible = true }.setInt(null, -1)
        startMain()
        waitFor("second check") { logged("User ignored 3") }
        assertEquals(2, server.updates.requests.count { it == "GET /api/app/latest" })
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun sameVersionShowsNoDialog() {
        server.updates.publish("1.4.53", 1, apk(1000, 1), false, "")
        startMain()
        waitFor("check") { logged("Already up-to-date") }
        assertTrue(server.updates.requests.contains("GET /api/app/latest"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun failedDownloadLeavesNoProgressNotification() {
        server.updates.publish("5.0", 5, apk(1000, 5), false, "")
        startMain()
        val dialog = dialogShown()
        server.stop()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(app.getSharedPreferences("app_updater", Context.MODE_PRIVATE).getString("pending_dl_url", "")!!.endsWith("/api/app/apk/5"))
        waitFor("the failed download's progress notification to go") { !AppUpdater.downloading && otaNotification() == null }
    }

    @Test
    fun newReleaseAfterAnEarlierDownloadIsNotSplicedOntoTheOldApk() {
        var result: Boolean? = null
        server.updates.publish("6.0", 6, apk(40_000, 6), false, "")
        AppUpdater.startDownload(app, "/api/app/apk/6", "6.0", false) { result = it }
        waitFor("first download") { result != null }
        val newer = apk(60_000, 13)
        server.updates.publish("7.0", 7, newer, false, "")
        result = null
        AppUpdater.startDownload(app, "/api/app/apk/7", "7.0", false) { result = it }
        waitFor("second download") { result != null }
        assertEquals(true, result)
        assertArrayEquals(newer, AppUpdater.getApkFile(app).readBytes())
    }
}
