/*
 * Routes service callbacks to reactions in PocService, and the action code fixed at construction
 * decides which branch every call takes. invoke receives the two callback arguments and casts them
 * as that action expects. It hands codes 1 to 5 to handleCountEvent, hands 6 to 10 and anything
 * from 13 up to handleTextEvent, and handles 0, 11 and 12 itself. The branches set status text,
 * update state holders on the service, drive the store-and-forward component, the video call
 * manager and the monitor publisher, or start OTA tasks through BuildersKt.launch. An instance keeps only
 * its action and service, so each callback needs its own instance.
 */
package app.callbacks;

import android.util.Log;

import app.audio.AudioEngine;
import app.ptt.BtPttState;
import app.ptt.StoreForward;
import app.sos.SosManager;
import app.tasks.MonitorStopTask;
import app.videocall.CallState;
import app.videocall.MonitorPublisher;
import app.videocall.SignalTask;
import app.videocall.VideoCallManager;
import net.fenvebex.app.PocService;
import net.fenvebex.app.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import app.service.handlers.AppUpdater;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;
import org.json.JSONObject;
import net.fenvebex.app.model.SosState;

// One class for several service callbacks; the action code picks the callback.
public final class ServiceEventHandler extends Lambda implements Function2 {
   /**
    * Selects the branch in invoke. Codes it does not list, such as negative ones, reach
    * handleTextEvent, where any code other than 6 to 10 and 13 clears the SOS state.
    */
   public final int action;
   public final PocService service;

   public ServiceEventHandler(PocService service, int action) {
      super(2);
      this.action = action;
      this.service = service;
   }

   /**
    * Handles actions 1 to 5, which carry a count and an id. Action 5, and any other code that
    * reaches here, shows the offline-sent status. Failures in the store-and-forward calls are
    * logged and dropped, so those branches never throw out of the callback.
    */
   public final void handleCountEvent(int count, String id) {
      int action = this.action;
      PocService svc = this.service;
      switch (action) {
         case 1:
            try {
               StoreForward storeForward = svc.storeForward;
               if (storeForward != null) {
                  // Raising lateJoinPending before clearing the queue marks a late-join replay as
                  // active. VoiceDataHandler reads this flag and clears the play queue when
                  // real-time voice arrives.
                  storeForward.lateJoinPending.set(true);
                  storeForward.lateJoinFrames.clear();
                  Function2 listener = storeForward.lateVoiceListener;
                  if (listener != null) {
                     // The listener gets the id first and the count second, the reverse of this
                     // method's parameter order.
                     listener.invoke(id, count);
                  }
               }
            } catch (Throwable e) {
               Log.e("PocService", "onLateVoiceStart failed", e);
            }
            return;
         case 2:
            try {
               StoreForward storeForward = svc.storeForward;
               if (storeForward != null) {
                  // Without a store-and-forward instance the end event is ignored.
                  storeForward.replayLateJoin(id);
               }
            } catch (Throwable e) {
               Log.e("PocService", "onLateVoiceEnd failed", e);
            }
            return;
         case 3: {
            String statusText = svc.getString(R.string.sb_offline_playback);
            svc.setStatusText(statusText, "info");
            return;
         }
         case 4:
            // The status is set only for a positive count, so a count of 3 shows it and a count of
            // 0 shows nothing.
            if (count > 0) {
               String statusText = svc.getString(R.string.sb_offline_played);
               svc.setStatusText(statusText, "success");
            }
            return;
         default: {
            String statusText = svc.getString(R.string.sb_offline_sent);
            svc.setStatusText(statusText, "success");
            return;
         }
      }
   }

   /**
    * Handles actions 6 to 10, 13 and any other code that invoke passes on. id and detail mean
    * different things per action: a session id and reason for 10, or the two cancelAlert arguments
    * for 13.
    */
   public final void handleTextEvent(String id, String detail) {
      switch (this.action) {
         case 6: {
            PocService svc = this.service;
            svc._fullDuplexSession.setValue(null);
            String statusText = svc.getString(R.string.sb_full_duplex_end, detail);
            svc.setStatusText(statusText, "neutral");
            // The ringing and pending-answer state are reset along with the session before
            // full-duplex audio is turned off.
            svc.stopIncomingRingtone();
            svc.cancelAutoDecline();
            svc._fullDuplexPendingAnswer.setValue(Boolean.FALSE);
            svc.enableFullDuplexAudio(false);
            try {
               AudioEngine audioEngine = svc.audioEngine;
               // Stopping playback is guarded on its own, so a failure here is only logged and all
               // earlier teardown steps have already run.
               audioEngine.stopPlayback();
            } catch (Throwable e) {
               Log.e("PocService", "fd stopPlayback failed", e);
            }
            return;
         }
         case 7: {
            VideoCallManager videoCallManager = this.service.getVideoCallManager();
            // The answer is acted on only while the call is still REQUESTING and is ignored in any
            // other state. If local media is not ready yet, only answerReceived is set and connect
            // is not called here.
            if (videoCallManager.getState().getValue() == CallState.REQUESTING) {
               videoCallManager.setAnswerReceived(true);
               if (videoCallManager.getLocalMediaReady()) {
                  videoCallManager.connect(true);
               }
            }
            return;
         }
         case 8: {
            MonitorPublisher publisher = this.service.getMonitorPublisher();
            // Signalling runs on the publisher's handler instead of the caller's thread. Actions 8
            // and 9 differ only in the last SignalTask argument, 1 or 0.
            publisher.handler.post(new SignalTask(publisher, id, detail, 1));
            return;
         }
         case 9: {
            MonitorPublisher publisher = this.service.getMonitorPublisher();
            publisher.handler.post(new SignalTask(publisher, id, detail, 0));
            return;
         }
         case 10: {
            // After the session id and reason are logged, stopping is posted to the publisher's
            // handler in the same way as the signalling tasks.
            Log.i("PocService", "\u8c03\u5ea6\u53f0\u505c\u6b62\u76d1\u770b: sessionId=" + id + ", reason=" + detail);
            MonitorPublisher publisher = this.service.getMonitorPublisher();
            publisher.handler.post(new MonitorStopTask(publisher, 7, id));
            return;
         }
         case 13:
            try {
               SosManager sosManager = this.service.sosManager;
               if (sosManager != null) {
                  // Errors while cancelling are logged and swallowed, so they do not escape the
                  // callback.
                  sosManager.cancelAlert(id, detail);
               }
            } catch (Throwable e) {
               Log.e("PocService", "onSosCancelled handling crashed (ignored to protect process)", e);
            }
            return;
         default: {
            // Clears the alert, sets the SOS state to IDLE, then removes the notification. A
            // failure in the last step is only logged, and by then the state has already been
            // reset.
            PocService svc = this.service;
            svc._sosAlert.setValue(null);
            svc._sosState.setValue(SosState.IDLE);
            try {
               svc.cancelSosNotification();
            } catch (Throwable e) {
               Log.e("PocService", "cancelSosNotification failed (ignored)", e);
            }
            return;
         }
      }
   }

   @Override
   public final Object invoke(Object first, Object second) {
      Unit unit = Unit.INSTANCE;
      int action = this.action;
      PocService svc = this.service;
      switch (action) {
         case 0: {
            BtPttState state = (BtPttState) first;
            String deviceName = (String) second;
            svc._btPttState.setValue(state);
            svc._btDeviceName.setValue(deviceName);
            svc.updateNotification();
            return unit;
         }
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            // Count-style callbacks deliver the id first and the number second. The number is read
            // through Number, so any boxed numeric type is accepted.
            handleCountEvent(((Number) second).intValue(), (String) first);
            return unit;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            handleTextEvent((String) first, (String) second);
            return unit;
         case 11: {
            // Unboxing throws if first is null. The notice is posted to mainHandler, so it runs on
            // that handler's thread with the message and the flag.
            boolean granted = (Boolean) first;
            String msg = (String) second;
            svc.mainHandler.post(new MainThreadNoticeTask(svc, msg, granted));
            return unit;
         }
         case 12: {
            // An OTA check result where a redirect takes precedence over a release. The release is
            // examined only when the redirect has no non-empty redirectUrl. If both are null,
            // nothing is shown.
            JSONObject redirect = (JSONObject) first;
            JSONObject release = (JSONObject) second;
            String currentVersion = "";
            String redirectUrl;
            if (redirect != null) {
               redirectUrl = redirect.optString("redirectUrl", "");
            } else {
               redirectUrl = null;
            }
            LifecycleCoroutineScope scope;
            MainCoroutineDispatcher dispatcher;
            Function2 task;
            if (redirectUrl != null && redirectUrl.length() != 0) {
               String statusText = svc.getString(R.string.sb_ota_found_open);
               svc.setStatusText(statusText, "info");
               scope = LifecycleOwnerKt.getLifecycleScope(svc);
               dispatcher = Dispatchers.getMain();
               task = new OtaRedirectTask(svc);
            } else {
               String url;
               if (release != null) {
                  url = release.optString("url", "");
               } else {
                  url = null;
               }
               String version;
               if (release != null) {
                  version = release.optString("version", "");
               } else {
                  version = null;
               }
               // With a download url, the installed versionName is compared to the release
               // version. Installed 1.2.0 with release 1.2.0 shows up-to-date. Release 1.3.0
               // either starts OtaDownloadTask or, if AppUpdater already downloaded that version,
               // reports it as downloaded.
               if (url != null && url.length() != 0) {
                  try {
                     String versionName = svc.getPackageManager().getPackageInfo(svc.getPackageName(), 0).versionName;
                     if (versionName != null) {
                        currentVersion = versionName;
                     }
                  } catch (Exception e) {
                     // the installed version stays empty when it cannot be read
                  }
                  if (currentVersion.equals(version)) {
                     String statusText = svc.getString(R.string.sb_up_to_date, currentVersion);
                     svc.setStatusText(statusText, "success");
                     scope = LifecycleOwnerKt.getLifecycleScope(svc);
                     dispatcher = Dispatchers.getMain();
                     task = new OtaUpToDateTask(svc);
                  } else {
                     if (!AppUpdater.isAutoDownloaded(svc, version)) {
                        String statusText = svc.getString(R.string.sb_ota_downloading, version);
                        svc.setStatusText(statusText, "info");
                        // The download task is started here and the method returns at once, so the
                        // shared launch at the end is skipped for this case.
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(svc), Dispatchers.getMain(), CoroutineStart.DEFAULT, new OtaDownloadTask(svc, url, version));
                        return unit;
                     }
                     String statusText = svc.getString(R.string.sb_ota_downloaded, version);
                     svc.setStatusText(statusText, "info");
                     scope = LifecycleOwnerKt.getLifecycleScope(svc);
                     dispatcher = Dispatchers.getMain();
                     task = new OtaDownloadedTask(svc);
                  }
               } else {
                  // Without a url, a release that gives a version is still reported as found. A
                  // null release yields no status at all.
                  if (version == null) {
                     return unit;
                  }
                  String statusText = svc.getString(R.string.sb_ota_found, version);
                  svc.setStatusText(statusText, "info");
                  scope = LifecycleOwnerKt.getLifecycleScope(svc);
                  dispatcher = Dispatchers.getMain();
                  task = new OtaFoundTask(svc);
               }
            }
            // Every remaining path launches its chosen task with this same call.
            BuildersKt.launch(scope, dispatcher, CoroutineStart.DEFAULT, task);
            return unit;
         }
         default:
            // Codes 13 and above, and negative ones, go to handleTextEvent with the same argument
            // order as 6 to 10.
            handleTextEvent((String) first, (String) second);
            return unit;
      }
   }
}
