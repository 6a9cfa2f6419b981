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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.LongRange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.fenvebex.app.model.AudioCodec;

import app.audio.AudioEngine;
import app.device.DeviceClient;
import app.device.MessageAckLogger;
import app.device.VoiceFrame;

/**
 * Store-and-forward support: sequence-gap NACKs, adaptive bitrate / codec
 * switching, late-join replay and playback of stored voice messages.
 */
public final class StoreForward {

    public Function2 onOfflineFlush;

    public Function2 onLateJoinReplayed;

    public Function2 onStats;

    /** Told (channel, count) when a late-join replay starts. */
    public Function2 lateVoiceListener;

    public Function1 onCodecChanged;

    public Function1 onBitrateChanged;

    public final DeviceClient client;

    public final AudioEngine recorder;

    /**
     * Names the codec stamped on frames cached while offline; it starts as opus.
     */
    public volatile String codec;

    public final ArrayList<VoiceFrame> lateJoinFrames;

    /**
     * Cleared when a late-join replay runs.
     */
    public final AtomicBoolean lateJoinPending;

    /** Frames recorded while offline; guarded by {@link #bufferLock}. */
    public final ArrayList<VoiceFrame> frameBuffer;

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

    /** Offline frames sent on reconnect. */
    public final AtomicLong sentCount = new AtomicLong(0L);

    /** Late-join frames are collected only while this is set; the service clears it when it stops. */
    public final AtomicBoolean running = new AtomicBoolean(true);

    private static final Comparator<VoiceFrame> BY_SEQ = Comparator.comparingLong(frame -> frame.seq);

    public StoreForward(DeviceClient client, AudioEngine recorder, androidx.lifecycle.LifecycleCoroutineScope lifecycleScope) {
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
    public final void onSeqReceived(long seq, String channel) throws JSONException {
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
                    List missing = CollectionsKt.toList(seq <= Long.MIN_VALUE ? LongRange.Companion.getEMPTY() : new LongRange(expected, seq - 1L));
                    // nackedFrames grows even when no socket is available and nothing is emitted.
                    nackedFrames.addAndGet(missing.size());
                    DeviceClient client = this.client;
                    JSONArray seqs = new JSONArray();
                    Iterator iterator = missing.iterator();
                    while (iterator.hasNext()) {
                        seqs.put(((Number) iterator.next()).longValue());
                    }
                    // The payload carries the channel and the missing numbers under the keys
                    // channel and seqs.
                    JSONObject payload = new JSONObject();
                    payload.put("channel", channel);
                    payload.put("seqs", seqs);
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
            recorder.setCaptureCodec(codec);
            Function1 onCodecChanged = this.onCodecChanged;
            if (onCodecChanged != null) {
                onCodecChanged.invoke(codec);
            }
            Log.i("StoreForward", "\u2605 Codec switched \u2192 AMR-NB (bitrate floor=" + bitrate + ", loss=" + loss + ")");
        } else {
            recorder.setBitrate(bitrate);
            Function1 onBitrateChanged = this.onBitrateChanged;
            if (onBitrateChanged != null) {
                onBitrateChanged.invoke(bitrate);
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
            recorder.setCaptureCodec(codec);
            Function1 onCodecChanged = this.onCodecChanged;
            if (onCodecChanged != null) {
                onCodecChanged.invoke(codec);
            }
            Log.i("StoreForward", "\u2605 Codec restored \u2192 OPUS (bitrate=" + bitrate + ")");
        } else {
            recorder.setBitrate(bitrate);
            Function1 onBitrateChanged = this.onBitrateChanged;
            if (onBitrateChanged != null) {
                onBitrateChanged.invoke(bitrate);
            }
        }
        Log.i("StoreForward", "Bitrate upgraded to " + bitrate);
    }

    /** Plays the frames collected for a late join, keeping only the last 50 when there are more. */
    public final void replayLateJoin(String channel) {
        // The pending flag is cleared and lateJoinFrames drained before any playback is queued.
        lateJoinPending.set(false);
        ArrayList<VoiceFrame> pending = lateJoinFrames;
        List list = CollectionsKt.toList(pending);
        pending.clear();
        List frames;
        if (list.size() > 50) {
            Log.w("StoreForward", "Late-join truncated: " + list.size() + " -> 50 frames");
            // Above 50 frames, the list is sorted by seq and only the last 50 are kept.
            // Example: with 70 frames, positions 20 through 69 of the sorted list are replayed.
            List sorted = CollectionsKt.sortedWith(list, BY_SEQ);
            int size = sorted.size();
            if (50 >= size) {
                frames = CollectionsKt.toList(sorted);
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
            // Lists of 50 frames or fewer are sorted by seq as well, and
            // none are dropped.
            frames = CollectionsKt.sortedWith(list, BY_SEQ);
        }
        for (VoiceFrame frame : (List<VoiceFrame>) frames) {
            // Each frame is queued with the codec and seq stored in it, not with the current codec
            // field.
            recorder.enqueuePlayback(frame.data, frame.codec, frame.seq, true);
        }
        Function2 onLateJoinReplayed = this.onLateJoinReplayed;
        if (onLateJoinReplayed != null) {
            // Reports the number of frames actually queued, which is at most 50.
            onLateJoinReplayed.invoke(channel, frames.size());
        }
        Log.i("StoreForward", "Late-join replayed " + frames.size() + " frames on " + channel);
    }

    /**
     * Queues every frame of a stored message in seq order, with no cap on
     * count. The log reports the size of the list passed in.
     */
    public final void playStoredMessage(String channel, String from, String msgId, List frames) {
        for (VoiceFrame frame : (List<VoiceFrame>) CollectionsKt.sortedWith(frames, BY_SEQ)) {
            recorder.enqueuePlayback(frame.data, frame.codec, frame.seq, true);
        }
        Log.i("StoreForward",
                "Stored voice message played: msgId=" + msgId + " frames=" + frames.size() + " from " + from);
    }

    /**
     * Sends the frames cached while offline as one offline_voice_send for the channel (the ack is
     * logged) and reports the count through onOfflineFlush; nothing is sent when none are cached.
     */
    public final void flushOffline(String channel) throws JSONException {
        List<VoiceFrame> frames;
        synchronized (bufferLock) {
            frames = CollectionsKt.toList(frameBuffer);
            frameBuffer.clear();
        }
        Socket socket = client.socket;
        if (frames.isEmpty() || socket == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (VoiceFrame frame : frames) {
            list.put(new JSONObject().put("seq", frame.seq).put("codec", frame.codec)
                    .put("data", android.util.Base64.encodeToString(frame.data, android.util.Base64.NO_WRAP)));
        }
        socket.emit("offline_voice_send", new JSONObject().put("channel", channel).put("frames", list), new MessageAckLogger(1));
        sentCount.addAndGet(frames.size());
        Log.i("StoreForward", "Offline voice sent: " + frames.size() + " frames on " + channel);
        Function2 onOfflineFlush = this.onOfflineFlush;
        if (onOfflineFlush != null) {
            onOfflineFlush.invoke(channel, frames.size());
        }
    }
}
