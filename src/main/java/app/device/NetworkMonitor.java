/*
 * Owns the registration of a NetworkSwitchCallback for the default network and holds the state
 * that callback reads and writes. start and stop are synchronized and idempotent: start does
 * nothing while a callback is registered, and stop does nothing when none is. The listeners are
 * plain fields that the callback reads at event time, so callers may assign them before or after
 * start.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NetworkMonitor {
   public final Context context;
   public ConnectivityManager connectivity;
   public NetworkSwitchCallback callback;
   public Function0 lostListener;
   public Function1 switchListener;
   /**
    * A handle of -1 with an empty transport means no tracked network. These fields are volatile
    * because the system callback writes them on its own thread.
    */
   public volatile long networkHandle;
   public volatile String transport;
   // Set when the default network is lost after a validated network had been seen.
   public volatile boolean reconnectPending;
   // Set once the first validated network has been seen.
   public volatile boolean connected;

   public NetworkMonitor(Context context) {
      this.context = context;
      this.networkHandle = -1L;
      this.transport = "";
   }

   public final synchronized void start() {
      // callback is set only after registration succeeds, so it also serves as the started flag.
      if (this.callback != null) {
         Log.d("NetworkMonitor", "already started, skip");
      } else {
         ConnectivityManager manager = null;

         try {
            Object service = this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (service instanceof ConnectivityManager) {
               manager = (ConnectivityManager)service;
            }
         } catch (Throwable e) {
            Log.e("NetworkMonitor", "getSystemService(CONNECTIVITY_SERVICE) failed", e);
            manager = null;
         }

         if (manager != null) {
            this.connectivity = manager;
            NetworkSwitchCallback networkCallback = new NetworkSwitchCallback(this);

            registered: {
               try {
                  manager.registerDefaultNetworkCallback(networkCallback);
               } catch (Throwable e) {
                  Log.e("NetworkMonitor", "registerDefaultNetworkCallback failed", e);
                  // On failure connectivity is cleared and callback stays null, so a later start
                  // retries from scratch.
                  this.connectivity = null;
                  break registered;
               }

               this.callback = networkCallback;
               Log.i("NetworkMonitor", "NetworkMonitor started (registerDefaultNetworkCallback)");
            }
         }
      }

   }

   public final synchronized void stop() {
      NetworkSwitchCallback networkCallback = this.callback;
      if (networkCallback != null) {
         try {
            ConnectivityManager manager = this.connectivity;
            if (manager != null) {
               manager.unregisterNetworkCallback(networkCallback);
            }
         } catch (Throwable e) {
            Log.w("NetworkMonitor", "unregister failed: " + e.getMessage());
         }

         // The fields are cleared even when unregister threw, so the monitor always ends up
         // stopped and able to start again.
         this.callback = null;
         this.connectivity = null;
         this.networkHandle = -1L;
         this.transport = "";
         Log.i("NetworkMonitor", "NetworkMonitor stopped");
      }

   }
}
