/*
 * Handles taps for three message-screen actions chosen by actionId: 0 goes back, 1 sends the typed
 * text in the open conversation, and any other value offers conversations to start. Sending writes
 * the message and its conversation row in one database transaction, then hands the text to the
 * service and reloads the list. Because the service is reached through safe calls, the local copy
 * is stored and shown even when no service is bound. The new-conversation path builds two lists,
 * items and labels, whose indices line up, and passes both to NewConversationChoiceListener
 * together with the index of the trailing manual-entry label.
 */
package app.callbacks

import android.app.AlertDialog
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.view.View
import androidx.core.database.sqlite.transaction
import net.fenvebex.app.MessageActivity
import net.fenvebex.app.R

// region 来自 MessageActivity.kt
class MessageSendClickListener(val activity: MessageActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                activity.onBackButtonClick()
            }
            1 -> {
                val conversationId = activity.convId
                // With no open conversation (convId null), a send tap does nothing.
                if (conversationId != null) {
                    val textBody = activity.binding.messageInput.text.toString().trim()
                    // The text is trimmed first, so input of only spaces sends nothing and the
                    // field keeps its content.
                    if (textBody.isEmpty()) return
                    val peerType = activity.convType
                    // Target id is the part of the conversation id after ':'
                    val peerId = conversationId.substringAfter(":", "")
                    // Without a service, the sender id falls back to "me" and the name falls back
                    // to that id; a device_name setting that is not a String also falls back to
                    // the id.
                    val myId = activity.service?.localDeviceId ?: "me"
                    val myName = (activity.service?.settings?.get("device_name") as? String) ?: myId
                    val convType = activity.convType
                    val convName = activity.convName
                    val db = MessageStore.getDatabase(activity).writableDatabase
                    // Store the outgoing message locally, then update its conversation row.
                    var nowTs = 0L
                    db.transaction {
                        // The local msg_id joins the current millis and a random number below
                        // 1,000,000, as in out-<millis>-42; if the insert breaks a table
                        // constraint, CONFLICT_IGNORE skips the row without throwing.
                        val localId = "out-${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}"
                        insertWithOnConflict("messages", null, ContentValues().apply {
                            put("conv_id", conversationId)
                            put("from_id", myId)
                            put("from_name", myName)
                            put("body", textBody)
                            put("ts", System.currentTimeMillis())
                            put("outgoing", 1)
                            put("priority", 0)
                            put("msg_id", localId)
                        }, SQLiteDatabase.CONFLICT_IGNORE)
                        // nowTs is read again after the insert, so the conversation timestamp can
                        // be a few millis later than the message's ts.
                        nowTs = System.currentTimeMillis()
                        // Passing the transaction's database (this) puts the conversation update
                        // in the same commit as the message insert.
                        MessageStore.upsertConversation(this, conversationId, convType, convName, textBody, nowTs, 0)
                    }
                    // The network send runs after the commit and outside the transaction; peerType
                    // and convType hold the same value.
                    activity.service?.sendTextMessage(peerType, peerId, textBody)
                    activity.binding.messageInput.text.clear()
                    // The reload runs after the field is cleared and reads the stored message back
                    // from the database.
                    activity.loadMessages(conversationId)
                }
            }
            else -> {
                // 新会话入口:列出在线设备 + 当前频道,选一个发起会话
                val serviceRef = activity.service ?: return
                val items = ArrayList<ConversationItem>()
                val labels = ArrayList<String>()
                val ch = serviceRef.currentChannel.value
                // A null or empty current channel adds no channel entry.
                if (!ch.isNullOrEmpty()) {
                    val cid = "channel:$ch"
                    items.add(ConversationItem(cid, "channel", ch, "", 0, 0))
                    labels.add("频道会话：$ch")
                }
                // 排除本机设备
                val myId = serviceRef.localDeviceId
                // Devices are id and name pairs; the local device is left out by comparing ids.
                serviceRef.onlineDevices.value.filter { it.first != myId }.forEach { dev ->
                    val idStr = dev.first
                    val name = dev.second
                    val cid = "device:$idStr"
                    items.add(ConversationItem(cid, "device", name, "", 0, 0))
                    labels.add("联系人：$name ($idStr)")
                }
                labels.add("＋ 手动输入设备ID…")
                // manualIdx is always the last label and equals items.size, so it lies one past
                // every real item index.
                val manualIdx = labels.size - 1
                // Labels has size 1 only when no channel and no other device was found, so the
                // dialog is skipped.
                if (labels.size == 1) {
                    // 只有 "手动输入" 选项时,直接走手动输入
                    activity.promptManualDeviceId()
                } else {
                    AlertDialog.Builder(activity)
                        .setTitle("发起新消息")
                        .setItems(labels.toTypedArray(), NewConversationChoiceListener(manualIdx, activity, items))
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show()
                }
            }
        }
    }
}
// endregion
