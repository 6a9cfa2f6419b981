/*
 * Drives the push-to-talk lifecycle for one AudioEngine and one PttTransport, holding the state
 * that PttCallback reads and writes. attachCallbacks installs the grant handler and capture
 * handler on the client and recorder. requestPtt moves IDLE, LISTENING or DENIED to REQUESTING,
 * starts recording, asks the server and launches a PttRequestTask; when disconnected it records
 * offline instead. releasePtt and reset both return to IDLE, and only releasePtt tells the server.
 */
package app.ptt;

import android.util.Log;

import net.fenvebex.app.model.PttState;

import app.audio.AudioEngine;
import app.device.DeviceClient;
import app.device.PttTransport;
import app.callbacks.DeviceEventListener;
import offline.PttFreeForwarder;
import transport.PttForceReleasedHandler;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import androidx.lifecycle.LifecycleCoroutineScope;

/**
 * PTT session orchestrator: wraps an {@link AudioEngine} and a
 * {@link PttTransport} into the request / grant / release lifecycle.
 *
 * <p>Frames captured while REQUESTING are buffered (up to
 * {@link #maxPendingFrames}) and flushed when the grant arrives. When the
 * socket is down, recording goes offline and frames are cached in
 * {@link StoreForward#frameBuffer} under its bufferLock.
 */
public final class PttManager {

    private static final String TAG = "PttManager";

    // region ──── State ────

    public Job recordingJob;

    public Job requestJob;

    /**
     * True from an offline requestPtt until the next releasePtt. While it is set, captured frames
     * go to StoreForward.frameBuffer even though state reads REQUESTING.
     */
    public boolean offlineRecording;

    public boolean fullDuplex;

    public StoreForward storeForward;

    public Function3 stateListener;

    /**
     * Counts frames sent in the current grant. It resets to 0 on each grant and paces listener
     * calls and logs in the capture handler.
     */
    public int frameCount;

    public Function1 frameCountListener;

    /** State for which the current frame-drop logging run started. */
    public PttState dropLogState;

    /**
     * Counts frames dropped since dropLogState was last set. It resets when a new drop run starts
     * or when a GRANTED frame arrives.
     */
    public int droppedFrames;

    public final PttTransport transport;

    public final AudioEngine recorder;

    public final CoroutineScope scope;

    public volatile PttState state;

    /**
     * Holds frames captured while REQUESTING, oldest first. It is guarded by bufferLock and
     * drained when the grant arrives.
     */
    public final ArrayDeque<byte[]> pendingFrames;

    public final Object bufferLock;

    public final int maxPendingFrames;

    // endregion

    public PttManager(PttTransport transport, AudioEngine recorder, LifecycleCoroutineScope scope) {
        this.transport = transport;
        this.recorder = recorder;
        this.scope = scope;
        this.state = PttState.IDLE;
        this.pendingFrames = new ArrayDeque<>();
        this.bufferLock = new Object();
        this.maxPendingFrames = 150;
    }

    // region ──── Public API ────

    /**
     * Registers the server-facing callbacks on the transport's DeviceClient
     * and routes captured audio from the recorder into this manager.
     */
    public final void attachCallbacks() {
        PttCallback grantCallback = new PttCallback(this, 0);
        DeviceClient client = this.transport.client;
        client.pttGrantedCallback = grantCallback;
        client.pttDeniedCallback = new DeviceEventListener(6, this);
        // Each of these handlers wraps whatever was installed before, so a second call to
        // attachCallbacks nests another layer around the first.
        Function3 previousTakenHandler = client.pttTakenCallback;
        client.pttTakenCallback = new PttTakenForwarder(previousTakenHandler, this);
        Function1 previousFreeHandler = client.pttFreeCallback;
        client.pttFreeCallback = new PttFreeForwarder(previousFreeHandler, 2, this);
        client.pttForceReleasedCallback = new PttForceReleasedHandler(this);

        // Wire capture → transport.
        PttCallback captureCallback = new PttCallback(this, 1);
        recorder.uplinkTransport = captureCallback;
    }

    /**
     * Requests PTT access and starts recording. If the transport is offline,
     * starts offline-only recording instead.
     *
     * @param priority priority forwarded to the server.
     */
    public final void requestPtt(int priority) {
        PttState before = state;
        switch (before) {
            // The arrow-form switch does not fall through. A connected IDLE or LISTENING state
            // leaves the switch and continues below, as DENIED does; every other state, including
            // REQUESTING and GRANTED, returns without doing anything.
            case IDLE, LISTENING -> {
                // When disconnected, state becomes REQUESTING, but no request is sent and no
                // request task starts. offlineRecording routes frames to StoreForward until
                // releasePtt.
                if (!transport.client.connected) {
                    state = PttState.REQUESTING;
                    offlineRecording = true;
                    Function3 l = stateListener;
                    if (l != null) l.invoke(PttState.REQUESTING, null, "离线录音中，恢复后补发");
                    try { recorder.startRecording(); } catch (Throwable t) { Log.e(TAG, "startRecording failed (offline)", t); }
                    Log.i(TAG, "Offline recording started (no connection)");
                    return;
                }
            }
            case DENIED -> {
            }
            default -> { return; }
        }

        state = PttState.REQUESTING;
        Function3 l = stateListener;
        if (l != null) l.invoke(PttState.REQUESTING, null, null);

        // Reset the buffer for frames captured while REQUESTING.
        synchronized (bufferLock) { pendingFrames.clear(); }

        // Recording starts before the server request, so audio spoken while waiting is buffered
        // and flushed on grant rather than lost.
        try { recorder.startRecording(); } catch (Throwable t) { Log.e(TAG, "startRecording failed (requesting)", t); }
        transport.client.requestPtt(priority);

        Job prev = requestJob;
        // Any earlier requestJob is cancelled before the new PttRequestTask replaces it.
        if (prev != null) prev.cancel(null);
        requestJob = BuildersKt.launch(
                scope,
                Dispatchers.getIO(),
                CoroutineStart.DEFAULT,
                (task, cont) -> new PttRequestTask(this, priority).run(cont)
        );
    }

    /**
     * Releases PTT: cancels the pending request, stops recording, tells the
     * server and returns to IDLE. Safe to call in any state.
     */
    public final void releasePtt() {
        Job prev = requestJob;
        if (prev != null) prev.cancel(null);
        synchronized (bufferLock) { pendingFrames.clear(); }

        // Offline frames stay in StoreForward.frameBuffer. Only their count is read, under its
        // lock, for the log.
        if (offlineRecording) {
            int cached = 0;
            offlineRecording = false;
            StoreForward sf = storeForward;
            if (sf != null) {
                synchronized (sf.bufferLock) { cached = sf.frameBuffer.size(); }
            }
            Log.i(TAG, "Offline recording stopped, cached " + cached + " frames (pending flush)");
        }
        // Stopping and releasing sit in separate try blocks, so a failing recorder stop still lets
        // the release reach the server.
        try { stopRecording(); } catch (Throwable t) { Log.e(TAG, "stopSpeaking failed", t); }
        try { transport.client.releasePtt(); } catch (Throwable t) { Log.e(TAG, "releasePtt emit failed", t); }

        // Listeners hear IDLE only when the state actually changes, so a repeated call stays
        // silent.
        if (state != PttState.IDLE) {
            state = PttState.IDLE;
            Function3 l = stateListener;
            if (l != null) l.invoke(PttState.IDLE, null, null);
        }
    }

    /** Cancels the pending request, stops recording and returns to IDLE without notifying the server. */
    public final void reset() {
        Job prev = requestJob;
        if (prev != null) prev.cancel(null);
        synchronized (bufferLock) { pendingFrames.clear(); }
        stopRecording();
        PttState idle = state = PttState.IDLE;
        Function3 l = stateListener;
        // Unlike releasePtt, this notifies the listener even when the state was already IDLE, and
        // it leaves offlineRecording unchanged.
        if (l != null) l.invoke(idle, null, null);
    }

    public final void stopRecording() {
        Job prev = recordingJob;
        if (prev != null) prev.cancel(null);
        // Recorder failures are only logged, so callers such as releasePtt and reset carry on.
        try { recorder.stopRecording(); } catch (Throwable t) { Log.e(TAG, "stopRecording failed", t); }
    }

    // endregion
}
