package app.callbacks

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.service.handlers.PocServiceBinder
import net.fenvebex.app.GatewayService

/** GatewayService's binding to PocService: hands over its DeviceClient and starts the bridge; a lost service stops it. */
class BridgeConnection(private val gateway: GatewayService) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as? PocServiceBinder)?.service ?: return
        gateway.pocService = service
        gateway.deviceClient = service.deviceClient
        gateway.startBridge()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        gateway.stopBridge()
        gateway.deviceClient = null
        gateway.pocService = null
    }
}
