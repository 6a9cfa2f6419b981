/*
 * Binds MainActivity to PocService: on connect it stores the service and bound flag, then starts
 * observing it; on disconnect it clears both.
 */
package app.callbacks

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import net.fenvebex.app.MainActivity
import app.service.handlers.PocServiceBinder

/**
 * Service 连接
 */
class PocServiceConnection(private val activity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // Assumes the binder is a PocServiceBinder; any other binder throws a
        // ClassCastException here.
        val pocBinder = binder as PocServiceBinder
        // The service and bound flag are set before observeService runs, so that call sees the
        // connected service.
        activity.pocService = pocBinder.service
        activity.isBound = true

        // 观察 Service 状态
        activity.observeService()

        Log.i("MainActivity", "Service connected")
    }

    /**
     * Android calls this when the service connection is lost unexpectedly, not on a normal unbind.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        activity.pocService = null
        activity.isBound = false
        Log.w("MainActivity", "Service disconnected")
    }
}
