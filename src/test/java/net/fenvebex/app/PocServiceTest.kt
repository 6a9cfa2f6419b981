/*
 * Starts PocService for DEV-1 through Platform and checks what follows from server events. These
 * cover the notification and status after registering, reconnecting after a dropped link, channel
 * list and regroup pushes, and the stun, revive and kill commands with their acks. A last test
 * calls BootReceiver directly and checks which service it starts.
 */
package net.fenvebex.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import net.fenvebex.app.model.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform
import testsupport.signIn
import testsupport.until
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PocServiceTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        platform = Platform()
        server.addDevice("DEV-1", "tok-1", "Unit 1", "general")
        signIn("DEV-1", "tok-1")
    }

    @After
    fun tearDown() {
        platform.stop()
    }

    private fun startRegistered() = platform.service()

    /**
     * Reads the text extra of the service's notification, or null when there is none.
     */
    private fun notificationText(): String? = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(PocService.NOTIFICATION_ID)?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun connectsAndRegistersWithStoredIdAndToken() {
        val service = startRegistered()
        until("notification") { notificationText() == "Online as Unit 1" }
        assertEquals("Online as Unit 1", service.statusText.value)
        assertEquals("general", service.currentChannel.value)
        assertTrue(server.device("DEV-1").online())
        assertTrue(server.device("DEV-1").version.startsWith("android-"))
    }

    @Test
    fun serverDropShowsReconnectingThenRegistersAgain() {
        val service = startRegistered()
        // Dropping the link shows the reconnecting text. The second wait passes advanceMs = 100
        // and ends once the service registers again, after which the server holds two register
        // messages.
        server.dropConnection("DEV-1")
        until("disconnected") { service.connectionState.value == ConnectionState.DISCONNECTED }
        assertEquals(ctx.getString(R.string.sb_reconnecting), service.statusText.value)
        until("registered again", advanceMs = 100) { service.connectionState.value == ConnectionState.REGISTERED }
        assertEquals(2, server.received.count { it.startsWith("register:") })
    }

    @Test
    fun channelListAndRegroupFollowTheServer() {
        val service = startRegistered()
        // The service must keep the pushed channel order.
        server.pushChannelList("DEV-1", listOf("general", "ops", "fire"))
        until("channels") { service.channels.value.map { it.name } == listOf("general", "ops", "fire") }
        server.pushRegroup("DEV-1", "ops")
        until("regrouped") { service.currentChannel.value == "ops" && server.device("DEV-1").channel == "ops" }
        assertEquals(ctx.getString(R.string.sb_dynamic_regroup, "ops"), service.statusText.value)
    }

    @Test
    fun stunDisablesAndRetriesReviveEnablesKillDrops() {
        val service = startRegistered()
        server.pushCommand("DEV-1", "c1", "stun", null)
        until("disabled") { service.deviceDisabled.value }
        assertEquals("设备已被管理员停用", service.statusText.value)
        // Register count before the retry. Idling 15 s of main-looper time must add exactly one
        // more, while the device stays disabled yet registered.
        val registers = server.received.count { it.startsWith("register:") }
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        until("retry register") { server.received.count { it.startsWith("register:") } == registers + 1 }
        assertTrue(service.deviceDisabled.value)
        assertEquals(ConnectionState.REGISTERED, service.connectionState.value)

        // The popup map becomes adminNotice as a title and message pair.
        server.pushCommand("DEV-1", "c2", "revive", mapOf("popup" to mapOf("title" to "Admin", "message" to "back")))
        until("revived") { !service.deviceDisabled.value }
        assertEquals(Pair("Admin", "back"), service.adminNotice.value)

        // Kill leaves DEV-1 offline on the server and the client disconnected.
        server.pushCommand("DEV-1", "c3", "kill", null)
        until("killed") { !server.device("DEV-1").online() }
        assertEquals(ConnectionState.DISCONNECTED, service.connectionState.value)
        assertFalse(service.deviceClient.connected)
        until("acks") { server.acks("DEV-1").size == 3 }
        // All three commands are acked, in the order they were sent.
        assertEquals(listOf("c1", "c2", "c3"), server.acks("DEV-1").map { it["commandId"] })
        // Two more seconds of main-looper time still bring no reconnect.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(server.device("DEV-1").online())
    }

    @Test
    fun bootCompletedStartsPocService() {
        // onReceive is called directly; the shadow application records the service it starts.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PocService::class.java.name, started.component?.className)
    }
}
