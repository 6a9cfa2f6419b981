/*
 * Turns Socket.IO events into log lines, and turns each incoming notice into a NoticeModel and a
 * system notification. Each instance is bound to one event kind by eventType, which call()
 * switches on. The first event argument is the payload, and a payload of an unexpected type is
 * logged or skipped rather than thrown.
 */
package app.callbacks

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import app.service.handlers.NoticeClient
import app.service.handlers.NoticeModel
import io.socket.emitter.Emitter
import net.fenvebex.app.MainActivity
import net.fenvebex.app.R
import org.json.JSONObject

/**
 * SocketEventListener — Socket.IO Emitter.Listener 回调
 * @param eventType 0=通知断开 1=通知错误 2=收到通知 3=服务端错误 4=重连成功 其他=重连错误
 */
class SocketEventListener(private val eventType: Int) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        when (eventType) {
            0 -> Log.w("NoticeClient", "Notice socket disconnected")
            1 -> Log.e("NoticeClient", "Notice socket error: " + (if (args != null) args.firstOrNull() else null))
            2 -> {
                val obj = args?.let { it.firstOrNull() }
                // A payload that is not a JSONObject, including an empty args array, is ignored
                // without any log line.
                if (obj is JSONObject) {
                    val c = obj
                    // A missing id gives a null noticeId, which later maps to notification id
                    // 2001; for a missing ts, the current time is passed as the fallback.
                    val noticeId: Int? = if (c.has("id")) c.optInt("id", 0) else null
                    val title = c.optString("title", "系统通知")
                    val body = c.optString("body", "")
                    val type = c.optString("type", "system")
                    val url = c.optString("url", "")
                    // An empty url becomes null, so the notification opens MainActivity instead of
                    // a view intent for the link.
                    val targetUrl = if (url.isNotEmpty()) url else null
                    val ts = c.optLong("ts", System.currentTimeMillis())

                    val noticeEvent = NoticeModel(noticeId, title, body, type, targetUrl, ts)
                    Log.i("NoticeClient", "Received notice [$type]: $title")

                    // Any registered listener gets the event first; the notification below is
                    // posted only when appContext is set.
                    NoticeClient.callback?.invoke(noticeEvent)

                    // Show system notification
                    NoticeClient.appContext?.let { ctx ->
                        val intent: Intent
                        if (targetUrl != null && targetUrl.isNotEmpty()) {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
                        } else {
                            intent = Intent(ctx, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        // Every notice uses request code 2001 with FLAG_UPDATE_CURRENT, so equal
                        // intents share one PendingIntent that is updated in place.
                        val pending = PendingIntent.getActivity(ctx, 2001, intent, pendingFlags)

                        val displayTitle = if (type == "billing") "\uD83D\uDCB3 账单提醒 · " + title else title

                        val builder = NotificationCompat.Builder(ctx, "poc_notice_channel")
                        builder.setContentTitle(displayTitle)
                        builder.setContentText(body)
                        builder.setSmallIcon(R.drawable.ic_mic_notif)
                        builder.setContentIntent(pending)
                        builder.setAutoCancel(true)
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH)

                        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // For example, id 7 gives 2008, so notices with distinct ids stack, while
                        // notices without an id all replace each other at 2001.
                        val notifId = (noticeId ?: 0) + 2001
                        nm.notify(notifId, builder.build())
                    }
                }
            }
            3 -> {
                val obj = args?.let { it.firstOrNull() }
                val c = obj as? JSONObject
                // A null or non-JSONObject payload logs an empty code and the message Unknown error.
                val code = c?.optString("code", "") ?: ""
                val msg = c?.optString("message", "Unknown error") ?: "Unknown error"
                Log.e("DeviceClient", "Server error: code=" + code + " message=" + msg)
            }
            4 -> Log.i("DeviceClient", "Reconnected")
            else -> Log.e("DeviceClient", "Reconnect error: " + (if (args != null) args.firstOrNull() else null))
        }
    }
}
