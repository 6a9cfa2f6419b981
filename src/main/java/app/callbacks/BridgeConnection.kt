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
        // The gateway takes the client's floor itself: PocService's PttManager, which never asked, would answer each
        // grant with a release (its late-grant rule), so the grant is no longer handed to it.
        service.deviceClient.pttGrantedCallback = null
        gateway.startBridge()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        gateway.stopBridge()
        gateway.deviceClient = null
        gateway.pocService = null
    }
}
