/*
 * Routes two events into the shared PttManager state: a grant from the server, and each captured
 * PCM frame; kind chooses which one a callback handles. The grant path moves a REQUESTING manager
 * to GRANTED, drains the frames buffered while waiting into sendVoiceData, starts recording again
 * and launches a RecordingTask. A grant in any other state is answered with a release. The capture
 * path picks one destination per frame: always send in full duplex, send when GRANTED, cache in
 * StoreForward when recording offline, buffer in pendingFrames when REQUESTING, and otherwise
 * count the frame as dropped.
 */
package app.ptt;

import android.util.Log;

import java.util.List;

import net.fenvebex.app.model.PttState;

import app.device.VoiceFrame;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

/**
 * Callback attached by {@link PttManager#attachCallbacks()}.
 * Kind 0 handles the server's PTT grant for a channel,
 * kind 1 handles every PCM frame captured by the recorder.
 */
public final class PttCallback extends Lambda implements Function1 {

    /**
     * Selects the branch taken in invoke: 0 is the grant handler, and any other value is treated as the
     * capture handler.
     */
    public final int kind;

    public final PttManager manager;

    public PttCallback(PttManager manager, int kind) {
        super(1);
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.kind) {
            case 0:
                {
                    PttManager manager = this.manager;
                    // A grant only counts while a request is outstanding. If the user has already
                    // released, or never asked, the release is sent again and nothing else
                    // changes.
                    if (manager.state != PttState.REQUESTING) {
                        Log.w("PttManager",
                                "onGranted() but state=" + manager.state
                                + " (late grant after release?) \u2014 ignoring & re-releasing");
                        try {
                            manager.transport.client.releasePtt();
                        } catch (Throwable e) {
                            Log.e("PttManager", "late-grant re-release failed", e);
                        }
                    } else {
                        Log.i("PttManager", "onGranted() called \u2014 ptt_grant received, starting recording");
                        Job requestJob = manager.requestJob;
                        if (requestJob != null) {
                            // requestJob is cancelled before the state changes, the same
                            // step that releasePtt and reset take on that job.
                            requestJob.cancel(null);
                        }
                        List list;
                        // The state change, the drain and the flush of the buffer happen inside
                        // one bufferLock section, the lock the capture path holds while it buffers
                        // or sends, so no frame is added after the drain and lost, and no live
                        // frame goes out before the buffered ones. frameCount restarts at 0 for
                        // this grant.
                        synchronized (manager.bufferLock) {
                            PttState state = manager.state = PttState.GRANTED;
                            manager.frameCount = 0;
                            Function3 stateListener = manager.stateListener;
                            if (stateListener != null) {
                                stateListener.invoke(state, null, null);
                            }
                            list = CollectionsKt.toList(manager.pendingFrames);
                            manager.pendingFrames.clear();
                            // Send the frames captured while the request was pending
                            if (!list.isEmpty()) {
                                Log.i("PttManager",
                                        "Flushing " + list.size() + " buffered frames captured during REQUESTING");
                                // A failing send is logged and skipped so the remaining frames still
                                // go out, and frameCount counts only frames that were sent. Example:
                                // with 40 frames buffered and 2 sends throwing, frameCount ends at 38
                                // before live frames resume counting.
                                for (byte[] frame : (List<byte[]>) list) {
                                    try {
                                        manager.transport.client.sendVoiceData(frame);
                                        manager.frameCount++;
                                    } catch (Throwable e) {
                                        Log.e("PttManager", "flush buffered frame failed", e);
                                    }
                                }
                            }
                        }
                        try {
                            // Recording was already started in requestPtt and is started again
                            // here. A failure is only logged, so the grant still completes and the
                            // RecordingTask is still launched.
                            manager.recorder.startRecording();
                            Log.i("PttManager", "startRecording() returned, isRecording=" + manager.recorder.isRecording);
                        } catch (Throwable e) {
                            Log.e("PttManager",
                                    "startRecording failed (granted) \u2014 \u65e0\u9ea6\u514b\u98ce\u6570\u636e\u4e0a\u884c",
                                    e);
                        }
                        Job recordingJob = manager.recordingJob;
                        if (recordingJob != null) {
                            // Any earlier recordingJob is cancelled before the new
                            // RecordingTask is stored, so recordingJob holds the latest job, which
                            // is the one stopRecording later acts on.
                            recordingJob.cancel(null);
                        }
                        manager.recordingJob = BuildersKt.launch(manager.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (task, cont) -> new RecordingTask(manager).run(cont));
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    byte[] pcmData = (byte[]) o;
                    PttManager manager = this.manager;
                    // Full duplex ignores the PTT state entirely: every frame is sent whatever
                    // state holds, and no drop accounting happens.
                    if (manager.fullDuplex) {
                        int count = manager.frameCount + 1;
                        manager.frameCount = count;
                        // The frame-count listener fires on every tenth frame, starting with the
                        // first: counts 1, 11, 21 and so on.
                        if (count % 10 == 1) {
                            Function1 frameCountListener = manager.frameCountListener;
                            if (frameCountListener != null) {
                                frameCountListener.invoke(count);
                            }
                        }
                        int sent = this.manager.frameCount;
                        // Logging is thinned to one line per 50 frames: sends #1, #51, #101 and so
                        // on.
                        if (sent % 50 == 1) {
                            Log.i("PttManager",
                                    "onAudioCaptured FULL_DUPLEX \u2192 sendVoiceData #" + sent + " (" + pcmData.length
                                    + " bytes)");
                        }
                        // A failed send is logged, and the frame is not retried.
                        try {
                            this.manager.transport.client.sendVoiceData(pcmData);
                        } catch (Throwable e) {
                            Log.e("PttManager", "fd sendVoiceData failed", e);
                        }
                    } else if (manager.state == PttState.GRANTED) {
                        PttManager granted = this.manager;
                        // Under bufferLock, so a live frame waits for the grant's flush of the
                        // buffered ones to finish.
                        synchronized (granted.bufferLock) {
                            // Leaving a dropping run clears dropLogState and the counter. If frames
                            // are dropped again later, the warning is logged afresh with the count
                            // back at zero.
                            if (granted.dropLogState != null) {
                                granted.dropLogState = null;
                                granted.droppedFrames = 0;
                            }
                            int count = granted.frameCount + 1;
                            granted.frameCount = count;
                            if (count % 10 == 1) {
                                Function1 frameCountListener = granted.frameCountListener;
                                if (frameCountListener != null) {
                                    frameCountListener.invoke(count);
                                }
                            }
                            int sent = this.manager.frameCount;
                            if (sent % 50 == 1) {
                                Log.i("PttManager",
                                        "onAudioCaptured GRANTED \u2192 sendVoiceData #" + sent + " (" + pcmData.length + " bytes)");
                            }
                            // This send is not inside a try, so an exception thrown here propagates
                            // out of invoke to its caller.
                            this.manager.transport.client.sendVoiceData(pcmData);
                        }
                    } else {
                        PttManager current = this.manager;
                        // Offline recording leaves state at REQUESTING, so this test must come
                        // before the REQUESTING check. Otherwise offline frames would land in
                        // pendingFrames, where releasePtt clears them, instead of being cached.
                        if (current.offlineRecording) {
                            // Offline: cache the frame in StoreForward, dropping the oldest past 600
                            StoreForward storeForward = current.storeForward;
                            if (storeForward != null) {
                                synchronized (storeForward.bufferLock) {
                                    // frameBuffer holds at most 600 frames; once full, index 0
                                    // (the oldest) is removed before appending, so a long offline
                                    // session keeps only its latest 600. Each frame takes the next
                                    // localSeq value and the current codec. Without a StoreForward
                                    // the frame is discarded.
                                    if (storeForward.frameBuffer.size() >= 600) {
                                        storeForward.frameBuffer.remove(0);
                                    }
                                    storeForward.frameBuffer.add(new VoiceFrame(null, null,
                                            storeForward.localSeq.incrementAndGet(), storeForward.codec, pcmData,
                                            false, null));
                                }
                            }
                        } else if (current.state == PttState.REQUESTING) {
                            PttManager requesting = this.manager;
                            synchronized (requesting.bufferLock) {
                                // Granted since the check above: the buffer is already flushed, so
                                // the frame goes out as a live one.
                                if (requesting.state == PttState.GRANTED) {
                                    return invoke(o);
                                }
                                // When pendingFrames' size has reached maxPendingFrames (150), the
                                // head is removed before appending, so a slow grant keeps the
                                // newest 150 frames and loses the earliest.
                                if (requesting.pendingFrames.size() >= requesting.maxPendingFrames) {
                                    requesting.pendingFrames.removeFirst();
                                }
                                requesting.pendingFrames.addLast(pcmData);
                            }
                        } else {
                            PttState state = this.manager.state;
                            PttManager dropping = this.manager;
                            // Only one warning is logged per run of drops in a given state. The
                            // counter resets only when the state differs from the one the current
                            // run started in.
                            if (state != dropping.dropLogState) {
                                dropping.dropLogState = state;
                                dropping.droppedFrames = 0;
                                Log.w("PttManager",
                                        "onAudioCaptured but state=" + state
                                        + " (not GRANTED/offline), start dropping frames");
                            }
                            PttManager counter = this.manager;
                            int dropped = counter.droppedFrames + 1;
                            counter.droppedFrames = dropped;
                            // After the first warning, a progress line is logged every 100 drops:
                            // at 100, 200, 300 and so on.
                            if (dropped % 100 == 0) {
                                Log.w("PttManager",
                                        "onAudioCaptured still dropping: state=" + state + " dropped=" + dropped + " frames");
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
