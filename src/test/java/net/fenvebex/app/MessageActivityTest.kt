/*
 * Binds MessageActivity to a chosen device's PocService and drives it by clicks: pick a
 * conversation from the New dialog, type, send. Messages go through the platform server, whose
 * stored messages, delivery records and received log are checked. Device B's unread count and
 * conversation rows show what arrived, and DeviceClient log lines read through ShadowLog stand as
 * evidence of acks and broadcasts.
 */
package net.fenvebex.app

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ListView
import app.service.handlers.PocServiceBinder
import org.junit.After
import org.junit.Assert.assertEquals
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
import testsupport.until

@RunWith(RobolectricTestRunner::class)
class MessageActivityTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val activities = ArrayList<ActivityController<MessageActivity>>()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        platform = Platform()
        server.addDevice("DEV-A", "tok-a", "Unit A", "general")
        server.addDevice("DEV-B", "tok-b", "Unit B", "general")
    }

    @After
    fun tearDown() {
        activities.forEach { it.destroy() }
        platform.stop()
    }

    private fun device(id: String, token: String) = platform.device(id, token)

    /** Opens the message screen bound to the given device's service. */
    private fun open(service: PocService): MessageActivity {
        // Each call replaces the bind mapping, so the screen built next binds to this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(ctx, PocService::class.java), PocServiceBinder(service))
        val controller = Robolectric.buildActivity(MessageActivity::class.java).setup().also { activities.add(it) }
        until("bound") { controller.get().service === service }
        return controller.get()
    }

    /**
     * Clicks New, then clicks the item whose text equals label in the latest dialog; a label that
     * is absent gives index -1.
     */
    private fun pickNew(activity: MessageActivity, label: String) {
        activity.binding.newButton.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(dialog).items.map { it.toString() }
        shadowOf(dialog).clickOnItem(items.indexOf(label))
    }

    private fun send(activity: MessageActivity, text: String) {
        activity.binding.messageInput.setText(text)
        activity.binding.sendButton.performClick()
    }

    /**
     * Each row is the adapter item's toString.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun channelAndDirectMessagesReachTheOtherDeviceStoredWithUnreadCounts() {
        // Clears earlier log lines so the ack check below sees only this test's.
        ShadowLog.clear()
        // B comes up first, before A sends anything.
        val b = device("DEV-B", "tok-b")
        val a = device("DEV-A", "tok-a")
        val screenA = open(a)
        pickNew(screenA, "频道会话：general")
        send(screenA, "hello all")
        pickNew(screenA, "＋ 手动输入设备ID…")
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(prompt).view as EditText).setText(" DEV-B ")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The padded entry " DEV-B " becomes conversation device:DEV-B, so surrounding spaces are
        // dropped.
        assertEquals("device:DEV-B", screenA.convId)
        send(screenA, "hi B")
        // Only the direct conversation's message shows; "hello all" belongs to the channel
        // conversation.
        assertEquals(listOf("DEV-A: hi B"), rows(screenA.binding.messageList))

        // Each of the two message ids must be delivered to DEV-B and to no one else.
        until("B acked both") { server.deliveredTo("m1") == listOf("DEV-B") && server.deliveredTo("m2") == listOf("DEV-B") }
        assertEquals(listOf("channel" to "general", "device" to "DEV-B"), server.messages.map { it["toType"] to it["toId"] })
        until("A got the acks") {
            ShadowLog.getLogsForTag("DeviceClient").map { it.msg }
                .containsAll(listOf("text_message ack: ok=true msgId=m1", "text_message ack: ok=true msgId=m2"))
        }
        until("B counted them") { b.unreadCount.value == 2 }

        val screenB = open(b)
        val conversations = rows(screenB.binding.conversationList)
        // A row reads the name with its unread count in brackets, a newline, then the last body;
        // the list itself is the failure message.
        assertTrue(conversations.toString(), conversations.contains("Unit A (1)\nhi B"))
        assertTrue(conversations.toString(), conversations.contains("general (1)\nhello all"))
        screenB.binding.conversationList.performItemClick(null, conversations.indexOf("Unit A (1)\nhi B"), 0)
        assertEquals("device:DEV-A", screenB.convId)
        assertEquals(listOf("Unit A: hi B"), rows(screenB.binding.messageList))
        // Opening the direct conversation marks its one message read, leaving the channel message
        // unread, so 2 becomes 1.
        assertEquals(1, b.unreadCount.value)
    }

    @Test
    fun emptyTextSendsNothing() {
        val a = device("DEV-A", "tok-a")
        val screen = open(a)
        pickNew(screen, "频道会话：general")
        // Whitespace-only text is neither sent nor listed and stays in the input; the single
        // text_message received afterwards is "ok".
        send(screen, "   ")
        assertEquals("   ", screen.binding.messageInput.text.toString())
        assertEquals(emptyList<String>(), rows(screen.binding.messageList))
        send(screen, "ok")
        until("sent") { server.messages.size == 1 }
        assertEquals("ok", server.messages[0]["body"])
        assertEquals(1, server.received.count { it.startsWith("text_message:") })
    }

    @Test
    fun platformBroadcastIsLoggedAsTheClientShowsIt() {
        ShadowLog.clear()
        device("DEV-A", "tok-a")
        // Priority 2 to channel general; the client's log line must repeat both along with the
        // text.
        server.pushBroadcast("drill at ten", 2, listOf("general"))
        until("broadcast logged") {
            ShadowLog.getLogsForTag("DeviceClient").any { it.msg == "Broadcast received: priority=2 channels=[general] msg=drill at ten" }
        }
    }
}
