/*
 * Handles socket events for both the notice and device connections, with the constructor's
 * eventType fixing which event one instance answers. Most types only log. Type 2 parses a JSON
 * notice, passes it to NoticeClient.callback and, when NoticeClient.appContext is set, posts a
 * high-priority notification. Type 3 logs a server error payload, and any type not listed is
 * logged as a reconnect error.
 */
package app.service.handlers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import io.socket.emitter.Emitter
import net.fenvebex.app.MainActivity
import net.fenvebex.app.R
import org.json.JSONObject

/**
 * Socket 事件监听：NoticeClient 与 DeviceClient 共用，按 eventType 区分。
 * type 0=断开 / 1=通知连接错误 / 2=收到通知 / 3=服务端错误 / 4=重连成功 / 其他=重连错误
 */
class SocketEventListener(private val eventType: Int) : Emitter.Listener {
    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    override fun call(vararg args: Any?) {
        when (eventType) {
            0 -> Log.w("NoticeClient", "Notice socket disconnected")
            1 -> Log.e("NoticeClient", "Notice socket error: ${args?.firstOrNull()}")
            2 -> {
                // A missing argument or one that is not a JSONObject drops the notice silently.
                val payload = args?.firstOrNull() as? JSONObject ?: return
                // id stays null when the key is absent; a present but non-numeric id falls back to
                // 0.
                val id = if (payload.has("id")) payload.optInt("id", 0) else null
                val title = payload.optString("title", "系统通知")
                val body = payload.optString("body", "")
                val type = payload.optString("type", "system")
                // An empty url is turned into null, so a tap opens MainActivity instead of a view
                // intent.
                val url = payload.optString("url", "").takeIf { it.isNotEmpty() }
                // Without a ts field the local receive time is used.
                val ts = payload.optLong("ts", System.currentTimeMillis())
                val notice = NoticeModel(id, title, body, type, url, ts)
                Log.i("NoticeClient", "Received notice [$type]: $title")
                // The callback runs before the notification is built, and it is skipped when no
                // callback is set.
                NoticeClient.callback?.invoke(notice)
                NoticeClient.appContext?.let { appCtx ->
                    val intent = if (!url.isNullOrEmpty())
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    else
                        Intent(appCtx, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }
                    // All notices share request code 2001; FLAG_UPDATE_CURRENT updates a matching
                    // existing PendingIntent, and FLAG_IMMUTABLE keeps it unmodifiable.
                    val pi = PendingIntent.getActivity(appCtx, 2001, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // Only billing notices get the prefixed title; other types show the title as
                    // sent.
                    val displayTitle = if (type == "billing") "💳 账单提醒 · $title" else title
                    val nb = NotificationCompat.Builder(appCtx, "poc_notice_channel")
                    nb.setContentTitle(displayTitle)
                    nb.setContentText(body)
                    nb.setSmallIcon(R.drawable.ic_mic_notif)
                    nb.setContentIntent(pi)
                    nb.setAutoCancel(true)
                    nb.setPriority(NotificationCompat.PRIORITY_HIGH)
                    val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Each notice id gets its own slot, e.g. id 5 posts as 2006; notices with no
                    // id or id 0 share 2001 and replace one another.
                    nm.notify(2001 + (id ?: 0), nb.build())
                }
            }
            3 -> {
                val payload = args?.firstOrNull() as? JSONObject
                // A missing or non-JSON payload yields an empty code and "Unknown error" as the
                // message.
                val code = payload?.optString("code", "").orEmpty()
                val msg = payload?.optString("message", "Unknown error") ?: "Unknown error"
                Log.e("DeviceClient", "Server error: code=$code message=$msg")
            }
            4 -> Log.i("DeviceClient", "Reconnected")
            else -> Log.e("DeviceClient", "Reconnect error: ${args?.firstOrNull()}")
        }
    }
}
