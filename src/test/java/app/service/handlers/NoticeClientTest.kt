package app.service.handlers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import net.fenvebex.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.platform.PlatformServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NoticeClientTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        NoticeClient.disconnect()
        val port = ServerSocket(0).use { it.localPort }
        server = PlatformServer(port).start()
        ctx.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:$port").apply()
    }

    @After
    fun tearDown() {
        NoticeClient.disconnect()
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

    private fun notification(id: Int): Notification? =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun pushedNoticeShowsAsNotificationAndAsDialogOnMainActivity() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        until("notice socket") { server.noticeSockets() == 1 }
        server.pushNotice(3, "Maintenance", "Tonight 22:00", "system", "")
        until("notice dialog") { screen.get().currentDialog?.isShowing == true }
        val dialog = screen.get().currentDialog!!
        assertEquals("Tonight 22:00", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val n = notification(2004)!!
        assertEquals("Maintenance", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        dialog.dismiss()
        ShadowLooper.idleMainLooper()
        assertEquals(null, screen.get().currentDialog)
        screen.pause().stop().destroy()
    }

    @Test
    fun billingNoticeIsTitledAsBillingAndLinksToItsUrl() {
        NoticeClient.connect(ctx)
        until("notice socket") { server.noticeSockets() == 1 }
        server.pushNotice(7, "Invoice due", "Pay by Friday", "billing", "https://billing.example/7")
        until("notification") { notification(2008) != null }
        val n = notification(2008)!!
        assertEquals("💳 账单提醒 · Invoice due", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pay by Friday", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://billing.example/7", open.dataString)
    }
}
