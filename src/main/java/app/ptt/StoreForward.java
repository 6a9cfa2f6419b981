/*
 * Holds the receive-side and offline buffers for voice frames and reacts to link-quality events.
 * onSeqReceived watches incoming sequence numbers and emits voice_nack on the client's socket for
 * small gaps. The bitrate methods adjust the AudioEngine and switch codec at the low and high
 * ends. replayLateJoin and playStoredMessage sort stored frames and hand them to enqueuePlayback,
 * while frameBuffer is filled by the capture handler during offline recording, always under
 * bufferLock.
 */
package app.ptt;

import android.util.Log;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fenvebex.app.model.AudioCodec;

import app.audio.AudioEngine;
import app.device.DeviceClient;
import app.device.StoredFrame;

/**
 * Store-and-forward support: sequence-gap NACKs, adaptive bitrate / codec
 * switching, late-join replay and playback of stored voice messages.
 */
public final class StoreForward {

    public q4.p_2 onOfflineFlush;

    public q4.p_2 onLateJoinReplayed;

    public q4.p_2 onStats;

    public q4.l_2 onCodecChanged;

    public q4.l_2 onBitrateChanged;

    public final DeviceClient client;

    public final AudioEngine recorder;

    /**
     * Names the codec stamped on frames cached while offline; it starts as opus.
     */
    public volatile String codec;

    public final ArrayList<StoredFrame> lateJoinFrames;

    /**
     * Cleared when a late-join replay runs.
     */
    public final AtomicBoolean lateJoinPending;

    /** Frames recorded while offline; guarded by {@link #bufferLock}. */
    public final ArrayList<StoredFrame> frameBuffer;

    public final Object bufferLock;

    /**
     * -1 means no sequence number has been seen yet, so the first frame never triggers a NACK.
     */
    public final AtomicLong lastSeq;

    public final AtomicLong receivedFrames;

    public final AtomicLong nackedFrames;

    /**
     * Numbers offline frames. It is incremented before use, so the first cached frame gets 1.
     */
    public final AtomicLong localSeq;

    public StoreForward(DeviceClient client, AudioEngine recorder, androidx.lifecycle.r_2 lifecycleScope) {
        this.client = client;
        this.recorder = recorder;
        codec = "opus";
        lateJoinFrames = new ArrayList<>();
        lateJoinPending = new AtomicBoolean(false);
        frameBuffer = new ArrayList<>();
        bufferLock = new Object();
        lastSeq = new AtomicLong(-1L);
        receivedFrames = new AtomicLong(0L);
        nackedFrames = new AtomicLong(0L);
        localSeq = new AtomicLong(0L);
    }

    /** Tracks incoming sequence numbers and NACKs small gaps (1 to 8 missing frames). */
    public final void onSeqReceived(long seq, String channel) {
        // Negative sequence numbers are ignored and not counted as received.
        if (seq < 0L) {
            return;
        }
        receivedFrames.incrementAndGet();
        AtomicLong lastSeq = this.lastSeq;
        long previous = lastSeq.get();
        if (previous >= 0L) {
            long expected = previous + 1L;
            // Only forward jumps are checked. A repeated or older seq is not NACKed, but it still
            // becomes lastSeq below.
            if (seq > expected) {
                long gap = seq - previous - 1L;
                // gap counts the numbers missing between previous and seq. Example: previous 5 and
                // seq 9 give a gap of 3 and NACK 6, 7 and 8. A gap of 9 or more is not requested,
                // and tracking simply jumps ahead.
                if (1L <= gap && gap < 9L) {
                    List missing = k4.m_2.k0(seq <= Long.MIN_VALUE ? u4.f_2.d : new u4.f_2(expected, seq - 1L));
                    // nackedFrames grows even when no socket is available and nothing is emitted.
                    nackedFrames.addAndGet(missing.size());
                    DeviceClient client = this.client;
                    e6.a_2 seqs = new e6.a_2();
                    Iterator iterator = missing.iterator();
                    while (iterator.hasNext()) {
                        seqs.k(((Number) iterator.next()).longValue());
                    }
                    // The payload carries the channel and the missing numbers under the keys
                    // channel and seqs.
                    e6.c_2 payload = new e6.c_2();
                    payload.B(channel, "channel");
                    payload.B(seqs, "seqs");
                    Log.d("DeviceClient", "Sending voice_nack: channel=" + channel + " seqs=" + missing);
                    Socket socket = client.socket;
                    if (socket != null) {
                        socket.emit("voice_nack", payload);
                    }
                    Log.w("StoreForward", "Seq gap detected (" + previous + "->" + seq + "), NACK " + missing.size() + " frames");
                }
            }
        }
        // lastSeq always moves to the latest seq, including after a gap too wide to NACK.
        lastSeq.set(seq);
    }

    /** Lowers the bitrate; at or below 6000 switches the codec to AMR-NB instead. */
    public final void onBitrateDowngrade(int bitrate, Double loss) {
        AudioEngine recorder = this.recorder;
        // At 6000 or below, the codec switches to AMR-NB, only onCodecChanged fires and setBitrate
        // is not called. Example: 6000 switches the codec, while 8000 sets bitrate 8000 and fires
        // onBitrateChanged. The closing log line runs on both paths.
        if (bitrate <= 6000) {
            AudioCodec codec = AudioCodec.AMR_NB;
            recorder.setCodec(codec);
            q4.l_2 onCodecChanged = this.onCodecChanged;
            if (onCodecChanged != null) {
                onCodecChanged.d(codec);
            }
            Log.i("StoreForward", "\u2605 Codec switched \u2192 AMR-NB (bitrate floor=" + bitrate + ", loss=" + loss + ")");
        } else {
            recorder.setBitrate(bitrate);
            q4.l_2 onBitrateChanged = this.onBitrateChanged;
            if (onBitrateChanged != null) {
                onBitrateChanged.d(bitrate);
            }
        }
        Log.i("StoreForward", "Bitrate downgraded to " + bitrate + " (loss=" + loss + ")");
    }

    /** Raises the bitrate; at or above 16000 restores the OPUS codec instead. */
    public final void onBitrateUpgrade(int bitrate) {
        AudioEngine recorder = this.recorder;
        // At 16000 or more, OPUS is restored without calling setBitrate; anything lower just sets
        // the bitrate. Between 6001 and 15999 neither method changes the codec.
        if (bitrate >= 16000) {
            AudioCodec codec = AudioCodec.OPUS;
            recorder.setCodec(codec);
            q4.l_2 onCodecChanged = this.onCodecChanged;
            if (onCodecChanged != null) {
                onCodecChanged.d(codec);
            }
            Log.i("StoreForward", "\u2605 Codec restored \u2192 OPUS (bitrate=" + bitrate + ")");
        } else {
            recorder.setBitrate(bitrate);
            q4.l_2 onBitrateChanged = this.onBitrateChanged;
            if (onBitrateChanged != null) {
                onBitrateChanged.d(bitrate);
            }
        }
        Log.i("StoreForward", "Bitrate upgraded to " + bitrate);
    }

    /** Plays the frames collected for a late join, keeping only the last 50 when there are more. */
    public final void replayLateJoin(String channel) {
        // The pending flag is cleared and lateJoinFrames drained before any playback is queued.
        lateJoinPending.set(false);
        ArrayList<StoredFrame> pending = lateJoinFrames;
        List list = k4.m_2.k0(pending);
        pending.clear();
        List frames;
        if (list.size() > 50) {
            Log.w("StoreForward", "Late-join truncated: " + list.size() + " -> 50 frames");
            // Above 50 frames, the list is sorted with c0.h_2(5) and only the last 50 are kept.
            // Example: with 70 frames, positions 20 through 69 of the sorted list are replayed.
            List sorted = k4.m_2.i0(list, new c0.h_2(5));
            int size = sorted.size();
            if (50 >= size) {
                frames = k4.m_2.k0(sorted);
            } else {
                ArrayList last = new ArrayList<>(50);
                // RandomAccess lists are read by index; other lists use a list iterator started at
                // size - 50.
                if (sorted instanceof RandomAccess) {
                    for (int index = size - 50; index < size; index++) {
                        last.add(sorted.get(index));
                    }
                } else {
                    Iterator iterator = sorted.listIterator(size - 50);
                    while (iterator.hasNext()) {
                        last.add(iterator.next());
                    }
                }
                frames = last;
            }
        } else {
            // Lists of 50 frames or fewer are sorted with a different comparator, c0.h_2(6), and
            // none are dropped.
            frames = k4.m_2.i0(list, new c0.h_2(6));
        }
        for (StoredFrame frame : (List<StoredFrame>) frames) {
            // Each frame is queued with the codec and seq stored in it, not with the current codec
            // field.
            recorder.enqueuePlayback(frame.data, frame.codec, frame.seq, true);
        }
        q4.p_2 onLateJoinReplayed = this.onLateJoinReplayed;
        if (onLateJoinReplayed != null) {
            // Reports the number of frames actually queued, which is at most 50.
            onLateJoinReplayed.invoke(channel, frames.size());
        }
        Log.i("StoreForward", "Late-join replayed " + frames.size() + " frames on " + channel);
    }

    /**
     * Queues every frame of a stored message in the order given by c0.h_2(7), with no cap on
     * count. The log reports the size of the list passed in.
     */
    public final void playStoredMessage(String channel, String from, String msgId, List frames) {
        for (StoredFrame frame : (List<StoredFrame>) k4.m_2.i0(frames, new c0.h_2(7))) {
            recorder.enqueuePlayback(frame.data, frame.codec, frame.seq, true);
        }
        Log.i("StoreForward",
                "Stored voice message played: msgId=" + msgId + " frames=" + frames.size() + " from " + from);
    }
}
