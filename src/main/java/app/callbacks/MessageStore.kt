package app.callbacks

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import app.device.TextMessage

/**
 * The device's text messages (SQLite): `messages` holds one row per message (msg_id unique, so a message delivered
 * twice is stored once), `conversations` one row per conversation with its last message and unread count.
 */
object MessageStore {
    private var helper: SQLiteOpenHelper? = null
    private var helperContext: Context? = null

    @Synchronized
    fun getDatabase(context: Context): SQLiteOpenHelper {
        val app = context.applicationContext
        helper?.takeIf { helperContext === app }?.let { return it }
        return object : SQLiteOpenHelper(app, "messages.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conv_id TEXT NOT NULL, " +
                    "from_id TEXT, from_name TEXT, body TEXT, ts INTEGER, outgoing INTEGER, priority INTEGER, msg_id TEXT UNIQUE)")
                db.execSQL("CREATE TABLE conversations (conv_id TEXT PRIMARY KEY, conv_type TEXT, conv_name TEXT, " +
                    "last_body TEXT, last_ts INTEGER, unread INTEGER NOT NULL DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.also { helper = it; helperContext = app }
    }

    /** Creates the conversation if new, then sets its name and last message and adds [unreadDelta] to its unread count. */
    fun upsertConversation(db: SQLiteDatabase, convId: String, convType: String, convName: String, lastBody: String,
                           ts: Long, unreadDelta: Int) {
        db.insertWithOnConflict("conversations", null, ContentValues().apply {
            put("conv_id", convId)
            put("conv_type", convType)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        db.execSQL("UPDATE conversations SET conv_name = ?, last_body = ?, last_ts = ?, unread = unread + ? WHERE conv_id = ?",
            arrayOf<Any>(convName, lastBody, ts, unreadDelta, convId))
    }

    /** Stores an incoming message: channel messages under their channel, the others under the sending device. */
    fun save(context: Context, msg: TextMessage) {
        val channel = msg.toType == "channel"
        val convId = if (channel) "channel:" + msg.toId else "device:" + msg.fromId
        getDatabase(context).writableDatabase.transaction {
            val row = insertWithOnConflict("messages", null, ContentValues().apply {
                put("conv_id", convId)
                put("from_id", msg.fromId)
                put("from_name", msg.fromName)
                put("body", msg.body)
                put("ts", msg.ts)
                put("outgoing", 0)
                put("priority", msg.priority)
                put("msg_id", msg.msgId)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            if (row != -1L) upsertConversation(this, convId, if (channel) "channel" else "device",
                if (channel) msg.toId else msg.fromName, msg.body, msg.ts, 1)
        }
    }

    fun unreadCount(context: Context): Int =
        getDatabase(context).readableDatabase.rawQuery("SELECT COALESCE(SUM(unread), 0) FROM conversations", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun markRead(context: Context, convId: String) {
        getDatabase(context).writableDatabase.execSQL("UPDATE conversations SET unread = 0 WHERE conv_id = ?", arrayOf(convId))
    }

    /** The conversations, latest first. */
    fun conversations(context: Context): List<ConversationItem> =
        getDatabase(context).readableDatabase.rawQuery(
            "SELECT conv_id, conv_type, conv_name, last_body, last_ts, unread FROM conversations ORDER BY last_ts DESC", null
        ).use { c ->
            generateSequence { if (c.moveToNext()) ConversationItem(c.getString(0), c.getString(1), c.getString(2),
                c.getString(3), c.getLong(4), c.getInt(5)) else null }.toList()
        }
}
