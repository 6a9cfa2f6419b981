/*
 * Feeds each incoming voice frame from the service into playback. For peer-to-peer or hybrid
 * frames, onVoiceData first shows a private-listening status. It then lets the store-and-forward
 * component check the sequence gap for the current channel and drops any late-join replay from the
 * play queue. Finally it calls ensurePlayback and queues the Opus bytes with their timestamp.
 */
package app.callbacks;

import android.util.Log;

import app.audio.AudioEngine;
import app.ptt.StoreForward;
import kotlin.Unit;
import kotlin.jvm.functions.Function8;
import kotlin.jvm.internal.Lambda;
import net.fenvebex.app.PocService;
import net.fenvebex.app.R;

public final class VoiceDataHandler extends Lambda<Unit>
      implements Function8<String, String, Object, Boolean, String, Long, Boolean, Boolean, Unit> {
   public final PocService service;

   public VoiceDataHandler(PocService service) {
      super(8);
      this.service = service;
   }

   public final Unit invoke(String senderId, String senderName, Object opusData, Boolean isBroadcast,
                           String logText, Long timestamp, Boolean isP2P, Boolean isHybridMix) {
      // opusData must be a byte array, and timestamp, isP2P, isHybridMix and isBroadcast must be
      // non-null. These casts and unboxings run before the try block, so a failure in them is not
      // caught here.
      byte[] opus = (byte[])opusData;
      isBroadcast.booleanValue();
      long ts = timestamp.longValue();
      boolean p2p = isP2P;
      boolean hybrid = isHybridMix;
      PocService svc = this.service;

      try {
         if (p2p || hybrid) {
            String statusText;
            if (senderName == null || (statusText = svc.getString(R.string.sb_private_listening, senderName)) == null) {
               statusText = svc.getString(R.string.sb_private);
            }
            svc.setStatusText(statusText, "active");
         }

         StoreForward storeForward = svc.storeForward;
         if (storeForward != null) {
            String channel = svc._currentChannel.getValue();
            // An unset channel is passed as an empty string, so onSeqReceived always gets a non-null
            // channel.
            storeForward.onSeqReceived(ts, channel == null ? "" : channel);
         }

         StoreForward pending = svc.storeForward;
         // ServiceEventHandler action 1 sets this flag. Live voice then clears the queue before
         // this frame is enqueued, so queued audio is dropped while the new frame is kept.
         if (pending != null && pending.lateJoinPending.get()) {
            Log.i("PocService", "Realtime voice preempts late-join replay");

            try {
               AudioEngine audioEngine = svc.audioEngine;
               audioEngine.clearPlayQueue();
            } catch (Throwable e) {
               Log.e("PocService", "clearPlayQueue failed", e);
            }
         }

         // Each audio step is guarded on its own, so a failed check still lets the frame be
         // enqueued. The outer catch keeps any other error from leaving the callback.
         try {
            AudioEngine audioEngine = svc.audioEngine;
            audioEngine.ensurePlayback();
         } catch (Throwable e) {
            Log.e("PocService", "ensurePlayback failed", e);
         }

         try {
            AudioEngine audioEngine = svc.audioEngine;
            audioEngine.enqueuePlayback(opus, logText, ts, false);
         } catch (Throwable e) {
            Log.e("PocService", "enqueuePlayback failed", e);
         }
      } catch (Throwable e) {
         Log.e("PocService", "onVoiceData handling crashed (ignored to protect process)", e);
      }
      return Unit.INSTANCE;
   }
}
