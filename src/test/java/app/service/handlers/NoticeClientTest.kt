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
import testsupport.Platform
import testsupport.until

@RunWith(RobolectricTestRunner::class)
class NoticeClientTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var platform: Platform
    private val server get() = platform.server

    @Before
    fun setUp() {
        NoticeClient.disconnect()
        platform = Platform()
    }

    @After
    fun tearDown() {
        NoticeClient.disconnect()
        platform.stop()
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
