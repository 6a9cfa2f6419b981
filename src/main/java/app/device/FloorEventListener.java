/*
 * Turns socket event payloads into FloorState values written to a FloorSession's state store, one
 * listener instance per event kind chosen at construction. Each floor handler reads only the first
 * argument, and only when it is a JsonMap. A null or empty argument array, or any other first
 * element, ends the call with no state change. Otherwise the handler replaces the session state
 * wholesale with a new FloorState stamped with the current time. Several handlers compare a
 * payload device id with session.deviceId, so only events about this device change its own status.
 */
package app.device;

import android.util.Log;

import ErrorLogger.StringBuilders;
import kotlin.collections.ArraysKt;
import io.socket.emitter.Emitter;
import json.JsonMap;
import kotlin.jvm.internal.Intrinsics;
import state.ChannelStore;

// Kinds 0-5 handle floor-control events for a FloorSession; any other kind handles the notice socket connect.
public final class FloorEventListener implements Emitter.Listener {
   /**
    * Fixed for the listener's lifetime and chosen once per event name; values outside 0-5 reach
    * only the notice-connect log.
    */
   public final int kind;
   /**
    * Cast to FloorSession for kinds 0-5, so an owner of another type throws ClassCastException on
    * the first event; the default branch never reads it.
    */
   public final Object owner;

   public FloorEventListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void call(Object[] args) {
      // Every case rebuilds data from args itself, so one case failing to find a JsonMap never
      // affects another listener instance.
      switch(this.kind) {
      case 0: {
         FloorSession session = (FloorSession)this.owner;
         Object first;
         if (args != null) {
            first = ArraysKt.firstOrNull(args);
         } else {
            first = null;
         }

         JsonMap data;
         if (first instanceof JsonMap) {
            data = (JsonMap)first;
         } else {
            data = null;
         }

         if (data != null) {
            String channel = data.optString("channel", (String)null);
            Log.i("McpttFloor", "[granted] channel=" + channel);
            // Position, queueSize and revokedBy are reset to 0 or null, so no earlier queue
            // information survives a grant. optInt takes the default first and the key second, so
            // a missing "priority" gives 0.
            session.state.set(new FloorState(FloorStatus.GRANTED, channel, data.optString("grantedId", (String)null), data.optString("grantedName", (String)null), data.optInt(0, "priority"), 0, 0, (String)null, System.currentTimeMillis(), 480));
         }
         break;
      }
      case 1: {
         FloorSession session = (FloorSession)this.owner;
         Object first;
         if (args != null) {
            first = ArraysKt.firstOrNull(args);
         } else {
            first = null;
         }

         JsonMap data;
         if (first instanceof JsonMap) {
            data = (JsonMap)first;
         } else {
            data = null;
         }

         if (data != null) {
            String channel = data.optString("channel", (String)null);
            String speakerId = data.optString("speakerId", (String)null);
            Log.d("McpttFloor", "[taken] " + channel + " by " + speakerId);
            // The user fields hold the current speaker, not this device, so a payload with
            // speakerId "b" yields TAKEN with userId "b" whichever device is listening.
            session.state.set(new FloorState(FloorStatus.TAKEN, channel, speakerId, data.optString("speakerName", (String)null), data.optInt(0, "priority"), 0, 0, (String)null, System.currentTimeMillis(), 480));
         }
         break;
      }
      case 2: {
         FloorSession session = (FloorSession)this.owner;
         Object first;
         if (args != null) {
            first = ArraysKt.firstOrNull(args);
         } else {
            first = null;
         }

         JsonMap data;
         if (first instanceof JsonMap) {
            data = (JsonMap)first;
         } else {
            data = null;
         }

         if (data != null) {
            String channel = data.optString("channel", (String)null);
            Log.d("McpttFloor", "[released] " + channel + " reason=" + data.optString("reason", (String)null));
            ChannelStore store = session.state;
            FloorState current;
            // The status is read before any write. A release while this device waits in the queue
            // must not wipe its QUEUED position and queueSize; from any other status the state
            // drops to IDLE for the payload channel.
            if (((FloorState)store.getValue()).status == FloorStatus.QUEUED) {
               // Still queued: keep the current state and only record the release reason.
               current = (FloorState)store.getValue();
               String reason = data.optString("reason", (String)null);
               FloorStatus status = current.status;
               String currentChannel = current.channel;
               String userId = current.userId;
               String userName = current.userName;
               int priority = current.priority;
               int position = current.position;
               int queueSize = current.queueSize;
               String revokedBy = current.revokedBy;
               long timestamp = current.timestamp;
               // Every field is copied from current, including the old timestamp rather than a
               // fresh time, and only the release reason is added.
               store.set(new FloorState(status, currentChannel, userId, userName, priority, position, queueSize, revokedBy, reason, timestamp));
            } else {
               current = new FloorState(FloorStatus.IDLE, channel, (String)null, (String)null, 0, 0, 0, (String)null, System.currentTimeMillis(), 508);
               session.state.set(current);
            }
         }
         break;
      }
      case 3: {
         FloorSession session = (FloorSession)this.owner;
         Object first;
         if (args != null) {
            first = ArraysKt.firstOrNull(args);
         } else {
            first = null;
         }

         JsonMap data;
         if (first instanceof JsonMap) {
            data = (JsonMap)first;
         } else {
            data = null;
         }

         if (data != null) {
            String channel = data.optString("channel", (String)null);
            Log.d("McpttFloor", "[idle] " + channel);
            // Unlike a release, an idle event resets the state even when this device is queued.
            FloorState idle = new FloorState(FloorStatus.IDLE, channel, (String)null, (String)null, 0, 0, 0, (String)null, System.currentTimeMillis(), 508);
            session.state.set(idle);
         }
         break;
      }
      case 4: {
         FloorSession session = (FloorSession)this.owner;
         Object first;
         if (args != null) {
            first = ArraysKt.firstOrNull(args);
         } else {
            first = null;
         }

         JsonMap data;
         if (first instanceof JsonMap) {
            data = (JsonMap)first;
         } else {
            data = null;
         }

         if (data != null) {
            String channel = data.optString("channel", (String)null);
            String revokedId = data.optString("revokedId", (String)null);
            String by = data.optString("by", (String)null);
            Log.w("McpttFloor", StringBuilders.concat("[revoked] ", channel, " revokedId=", revokedId, " by=") + by);
            FloorState next;
            // Only a revoke aimed at this device yields REVOKED and keeps the revoker from "by".
            // For example, revokedId "d1" with session.deviceId "d1" gives REVOKED, while "d2" or
            // a missing revokedId leaves the channel IDLE.
            if (revokedId != null && Intrinsics.areEqual(revokedId, session.deviceId)) {
               next = new FloorState(FloorStatus.REVOKED, channel, revokedId, data.optString("revokedName", (String)null), 0, 0, 0, data.optString("by", (String)null), System.currentTimeMillis(), 368);
            } else {
               next = new FloorState(FloorStatus.IDLE, channel, (String)null, (String)null, 0, 0, 0, (String)null, System.currentTimeMillis(), 508);
            }

            session.state.set(next);
         }
         break;
      }
      case 5: {
         FloorSession session = (FloorSession)this.owner;
         Object first;
         if (args != null) {
            first = ArraysKt.firstOrNull(args);
         } else {
            first = null;
         }

         JsonMap data;
         if (first instanceof JsonMap) {
            data = (JsonMap)first;
         } else {
            data = null;
         }

         if (data != null) {
            String channel = data.optString("channel", (String)null);
            String deviceId = data.optString("deviceId", (String)null);
            int position = data.optInt(0, "position");
            int queueSize = data.optInt(0, "queueSize");
            Log.i("McpttFloor", StringBuilders.concat("[queued] ", channel, " device=", deviceId, " position=") + position + " queueSize=" + queueSize);
            // Queue events for other devices are logged but ignored, so the stored position and
            // queueSize always describe this device's own place, such as position 2 of queueSize
            // 5.
            if (Intrinsics.areEqual(deviceId, session.deviceId)) {
               session.state.set(new FloorState(FloorStatus.QUEUED, channel, deviceId, data.optString("name", (String)null), data.optInt(0, "priority"), position, queueSize, (String)null, System.currentTimeMillis(), 384));
            }
         }
         break;
      }
      default:
         // Any kind other than 0-5 ignores both args and owner.
         Log.i("NoticeClient", "Notice socket connected");
      }

   }
}
