package net.fenvebex.app

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.ConversationItem
import app.callbacks.DialogClickListener
import app.callbacks.MessageSendClickListener
import app.callbacks.MessageStore
import app.service.handlers.PocServiceBinder
import databinding.ActivityMessageBinding

/**
 * Text messages: the stored conversations (unread counts, last message) and, once one is open, its messages and the
 * input to send in it. Bound to PocService for sending; what arrives meanwhile shows when the screen is opened again.
 */
class MessageActivity : AppCompatActivity() {
    lateinit var binding: ActivityMessageBinding
    var service: PocService? = null
    var convId: String? = null
    var convType: String = ""
    var convName: String = ""
    private val items = ArrayList<ConversationItem>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as? PocServiceBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener(MessageSendClickListener(this, 0))
        binding.sendButton.setOnClickListener(MessageSendClickListener(this, 1))
        binding.newButton.setOnClickListener(MessageSendClickListener(this, 2))
        binding.conversationList.setOnItemClickListener { _, _, position, _ -> addItem(items[position]) }
        bindService(Intent(this, PocService::class.java), connection, BIND_AUTO_CREATE)
        loadConversations()
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    /** Back closes the open conversation, or the screen when none is open. */
    fun onBackButtonClick() {
        if (convId == null) {
            finish()
            return
        }
        convId = null
        loadConversations()
    }

    private fun loadConversations() {
        items.clear()
        items.addAll(MessageStore.conversations(this))
        binding.titleText.text = getString(R.string.msg_title)
        binding.conversationList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            items.map { (if (it.unread > 0) "${it.name} (${it.unread})" else it.name) + "\n" + it.preview })
        binding.conversationList.visibility = View.VISIBLE
        binding.messageList.visibility = View.GONE
        binding.inputBar.visibility = View.GONE
    }

    /** Opens the conversation, adding it to the list first when it is new (a contact picked or typed). */
    fun addItem(item: ConversationItem) {
        if (items.none { it.id == item.id }) items.add(0, item)
        convId = item.id
        convType = item.type
        convName = item.name
        loadMessages(item.id)
    }

    /** Shows the conversation's stored messages, oldest first, and marks it read. */
    fun loadMessages(convId: String) {
        val lines = MessageStore.getDatabase(this).readableDatabase.rawQuery(
            "SELECT from_name, body FROM messages WHERE conv_id = ? ORDER BY ts, id", arrayOf(convId)
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) + ": " + c.getString(1) else null }.toList() }
        MessageStore.markRead(this, convId)
        service?.refreshUnread()
        binding.titleText.text = convName
        binding.messageList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
        binding.conversationList.visibility = View.GONE
        binding.messageList.visibility = View.VISIBLE
        binding.inputBar.visibility = View.VISIBLE
    }

    /** Asks for a device id to write to; OK opens that device's conversation. */
    fun promptManualDeviceId() {
        val input = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.msg_device_id)
            .setView(input)
            .setPositiveButton(android.R.string.ok, DialogClickListener(input, this, 2))
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }
}
