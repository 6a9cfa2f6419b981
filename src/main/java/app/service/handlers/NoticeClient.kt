package app.service.handlers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import io.socket.client.IO
import io.socket.client.Socket

/**
 * The platform's notice Socket.IO connection (namespace /notice on the `server_url` host): each notice goes to
 * [callback] (the screen's notice dialog) and, through [appContext], to a system notification.
 */
object NoticeClient {
    @JvmField var callback: ((NoticeModel) -> Unit)? = null
    @JvmField var appContext: Context? = null
    private var socket: Socket? = null

    @Synchronized
    fun connect(context: Context) {
        appContext = context.applicationContext
        if (socket != null) return
        val nm = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel("poc_notice_channel", "Notices", NotificationManager.IMPORTANCE_HIGH))
        }
        // a connection of its own: sharing DeviceClient's would hand one of them the other's transport options
        val options = IO.Options().apply { forceNew = true }
        socket = IO.socket(AppUpdater.onServer(context, "https://www.voicehub.example/notice"), options).apply {
            on(Socket.EVENT_DISCONNECT, SocketEventListener(0))
            on(Socket.EVENT_CONNECT_ERROR, SocketEventListener(1))
            on("notice", SocketEventListener(2))
            connect()
        }
    }

    @Synchronized
    fun disconnect() {
        socket?.disconnect()
        socket = null
    }
}
