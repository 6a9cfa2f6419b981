/*
 * Reacts to default-network callbacks by updating the shared fields of its NetworkMonitor and
 * notifying that monitor's listeners. Only capability changes that report a validated network
 * count. The first such change just records the handle and transport. Later ones announce either a
 * recovery after a loss or a switch when the handle or transport label differs. onLost clears the
 * record when the tracked network goes and arms reconnectPending, so the next validated network is
 * treated as a recovery.
 */
package app.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkSwitchCallback extends ConnectivityManager.NetworkCallback {
   public final NetworkMonitor monitor;

   public NetworkSwitchCallback(NetworkMonitor monitor) {
      super();
      this.monitor = monitor;
   }

   @Override
   public void onAvailable(Network network) {
      // Only logs; a network is acted on once onCapabilitiesChanged reports it validated.
      Log.i("NetworkMonitor", "onAvailable: handle=" + network.getNetworkHandle());
   }

   @Override
   public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
      if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
         NetworkMonitor monitor = this.monitor;
         long handle = network.getNetworkHandle();
         String transport;
         // The check order settles ties, so a network with both Wi-Fi and cellular transports is
         // labelled "WiFi". The VPN check runs only on API 26 and up, and anything unmatched gets
         // the generic label.
         if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transport = "WiFi";
         } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transport = "蜂窝";
         } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transport = "以太网";
         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            transport = "VPN";
         } else {
            transport = "其他";
         }

         boolean firstNetwork;
         if (!monitor.connected) {
            firstNetwork = true;
         } else {
            firstNetwork = false;
         }

         // reconnectPending is read and cleared before connected is set, so each loss produces
         // exactly one recovery notice.
         boolean wasLost = monitor.reconnectPending;
         monitor.reconnectPending = false;
         monitor.connected = true;
         if (firstNetwork) {
            monitor.networkHandle = handle;
            monitor.transport = transport;
            // The first validated network only seeds the fields; no listener is called for it.
            Log.i("NetworkMonitor", "首个可用网络就绪：" + transport + "（不触发额外重连）");
         } else {
            Throwable error;
            Function1 listener;
            notifyListener: {
               if (wasLost) {
                  monitor.networkHandle = handle;
                  monitor.transport = transport;
                  Log.w("NetworkMonitor", "★ 网络恢复（曾丢失）：" + transport + " → 立即重建连接");

                  try {
                     listener = monitor.switchListener;
                     if (listener != null) {
                        listener.invoke("网络恢复(" + transport + ")");
                     }
                     break notifyListener;
                  } catch (Throwable e) {
                     error = e;
                  }
               } else {
                  long previousHandle = monitor.networkHandle;
                  String previousTransport = monitor.transport;
                  // Repeated capability callbacks for an unchanged network carry the same handle
                  // and label, so returning here stops a stable network from firing a switch
                  // notice each time.
                  if (handle == previousHandle && Intrinsics.areEqual(transport, previousTransport)) {
                     return;
                  }

                  monitor.networkHandle = handle;
                  monitor.transport = transport;
                  // The reported text joins the saved previous label and the new one, for example
                  // "WiFi→蜂窝" for a move from Wi-Fi to cellular.
                  transport = previousTransport + "→" + transport;
                  Log.w("NetworkMonitor", "网络切换检测：" + transport + " (handle=" + handle + ")");

                  try {
                     listener = monitor.switchListener;
                     if (listener != null) {
                        listener.invoke(transport);
                     }
                     break notifyListener;
                  } catch (Throwable e) {
                     error = e;
                  }
               }

               // Reached only when a listener threw; a successful call breaks out of the labelled
               // block and skips it.
               Log.e("NetworkMonitor", "onNetworkSwitched cb failed", error);
            }
         }
      }

   }

   @Override
   public void onLost(Network network) {
      // Losses of networks other than the tracked one are ignored. After a loss the handle is -1,
      // so a second onLost for the same network does nothing.
      if (network.getNetworkHandle() == this.monitor.networkHandle) {
         Log.w("NetworkMonitor", "onLost: 默认网络断开 (was=" + this.monitor.transport + ")");
         // A recovery is armed only once a validated network has been seen.
         if (this.monitor.connected) {
            this.monitor.reconnectPending = true;
         }

         this.monitor.networkHandle = -1L;
         this.monitor.transport = "";

         try {
            Function0 lostCallback = this.monitor.lostListener;
            if (lostCallback != null) {
               lostCallback.invoke();
            }
         } catch (Throwable e) {
            Log.e("NetworkMonitor", "onNetworkLost cb failed", e);
         }
      }

   }
}
