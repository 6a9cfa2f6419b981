/*
 * Runs a 16 kHz mono PCM16 voice path for push-to-talk and full-duplex use. Capture comes from an
 * Oboe input stream or an AudioRecord. processCapture passes it through echo cancellation,
 * optional noise suppression and an energy VAD, then sends it through packetSink as packets tagged
 * by their first byte: 0 Opus, 1 AMR-NB, 2 PCM. Incoming packets enter enqueuePlayback, where they
 * are deduplicated by sequence number and content fingerprint, decoded and stored in the
 * JitterBuffer; readPlayback then hands out fixed-size PCM blocks. init and resetForReconnect
 * build the recorder before the player, because the player reads the recorder's session id in
 * full-duplex mode. release undoes what init and setCodec create.
 */
package app.audio.engine;

import app.audio.engine.AmrSupport;
import app.service.handlers.OboeConfig;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import net.fenvebex.app.audio.AecProcessor;
import net.fenvebex.app.audio.NoiseSuppressorHelper;
import net.fenvebex.app.audio.OboeAudioEngine;
import net.fenvebex.app.audio.OpusCodec;
import net.fenvebex.app.audio.SystemAecProcessor;
import net.fenvebex.app.audio.WebRtcApmProcessor;
import net.fenvebex.app.model.AudioCodec;
import androidx.lifecycle.LifecycleCoroutineScope;
import transport.AudioPacketSender;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public final class AudioEngine {
    /**
     * Set only when an OboeAudioEngine's create() succeeded in init; startRecording and
     * stopRecording start and stop its input stream per press, and it is destroyed and nulled when
     * starting fails, which sends capture to AudioRecord.
     */
    public OboeAudioEngine oboeEngine;
    /**
     * Counts packets for which decodeOpus saw a sequence gap; it is read only by that method's log
     * line.
     */
    public int fecRecoveryCount;
    /**
     * Native Opus encoder handle, 0 when none exists; applyBitrate, processCapture and
     * destroyCodecs each check for 0 before passing it to OpusCodec.
     */
    public long opusEncoderPtr;
    /**
     * Native Opus decoder handle, 0 when absent; the untagged path in enqueuePlayback decodes only
     * when it is non-zero.
     */
    public long opusDecoderPtr;
    public AmrCodec amrCodec;
    public final AmrSupport gateState;
    public AudioPacketSender packetSink;
    /**
     * Bitrate held back by setBitrate while recording; stopRecording applies it, and applyBitrate
     * or setCodec clear it once an encoder carries the value.
     */
    public Integer pendingBitrate;
    public AudioRecord audioRecord;
    public Job recordJob;
    public final a5.b_2 playQueue;
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;
    public boolean noiseSuppressionEnabled;
    public AudioTrack audioTrack;
    public Job playbackJob;
    /**
     * Last VAD result from processCapture, written only when it changes and reported in the
     * periodic capture log.
     */
    public boolean speechDetected;
    public AudioManager audioManager;
    /**
     * Counts processed capture chunks; every 50th chunk, starting with the first, triggers a
     * status log.
     */
    public long frameCounter;
    /**
     * Set by setFullDuplexRoute; when true, initPlayer ties the AudioTrack to the recorder's
     * session and startPlayback switches to the communication route.
     */
    public boolean fullDuplex;
    /**
     * recording is true between a successful startRecording and stopRecording; processCapture
     * reads it to drop Oboe chunks outside a press, and setBitrate reads it to defer bitrate
     * changes.
     */
    public boolean recording;
    public boolean playing;
    /**
     * Makes init a no-op once it has succeeded; release clears it and resetForReconnect sets it to
     * the result of the rebuild.
     */
    public boolean initialized;
    public final CoroutineScope scope;
    public final Context context;
    public final NoiseSuppressorHelper noiseSuppressorHelper;
    /**
     * Sending codec chosen by setCodecMode, OPUS or AMR_NB; volatile so that processCapture sees a
     * change made from another thread.
     */
    public volatile AudioCodec activeCodec = AudioCodec.OPUS;
    /**
     * Codec that owns the native Opus handles: setCodec builds them for OPUS, and PCM means none
     * exist; processCapture sends raw PCM when this is not OPUS or the encoder is missing.
     */
    public AudioCodec codec = AudioCodec.PCM;
    /**
     * Target Opus bitrate in bps, kept within 6000 to 64000 by setBitrate and used when setCodec
     * creates an encoder.
     */
    public volatile int bitrate = 24000;
    public final VadDetector vadDetector;
    public final boolean vadEnabled;
    public final float gainFactor;
    /**
     * Starts from OboeConfig.enabled and is cleared whenever Oboe creation or a start fails, so
     * later init calls skip Oboe.
     */
    public volatile boolean useOboe;
    /**
     * While this stays true and the native WebRTC APM is available, init picks the APM over the
     * system echo canceler.
     */
    public volatile boolean useWebRtcAec = true;
    /**
     * Defaults to the system backend, which processCapture leaves untouched because the platform
     * AcousticEchoCanceler is bound to the recorder session; init may swap in the WebRTC APM.
     */
    public AecProcessor aecProcessor = SystemAecProcessor.INSTANCE;

    /**
     * Decoded PCM keyed by sequence number; enqueuePlayback fills it and readPlayback drains it
     * while holding its lock.
     */
    public final JitterBuffer jitterBuffer = new JitterBuffer();

    // 预分配的帧缓冲（16kHz 单声道 10ms = 320 字节）
    public final byte[] frameBuffer = new byte[320];

    // 上一帧解码序列号，用于检测丢包（seq 间隔 > 1 时走 FEC 恢复）
    public long lastSeq = -1L;

    // 已入缓冲的最大序列号，按序列号单调拒绝重复帧
    public long lastPlayedSeq = -1L;
    // 近期已入缓冲的音频帧指纹窗口（FIFO，指纹 = 长度与内容哈希），用于 seq 缺失时兜底去重
    public final LinkedHashSet<Long> recentFrameHashes = new LinkedHashSet<>();
    /**
     * At 400 entries the fingerprint set evicts its oldest entry first, since LinkedHashSet
     * iterates in insertion order.
     */
    public final int maxRecentFrames = 400;

    /**
     * Only stores collaborators and reads the Oboe flag; no audio objects exist until init and
     * setCodec run, and codec starts as PCM, so there are no Opus handles yet.
     */
    public AudioEngine(Context appContext, LifecycleCoroutineScope lifecycleScope) {
        this.scope = lifecycleScope;
        this.context = appContext;
        this.noiseSuppressorHelper = new NoiseSuppressorHelper();
        this.playQueue = new a5.b_2(a5.e_2.b, null);
        this.gateState = new AmrSupport();
        this.vadDetector = new VadDetector();
        this.vadEnabled = true;
        this.gainFactor = 2.2f;
        Boolean configured = OboeConfig.enabled;
        this.useOboe = configured.booleanValue();
    }

    /**
     * Returns a 16 kHz AudioRecord for the given source, where 16 is CHANNEL_IN_MONO and 2 is
     * ENCODING_PCM_16BIT, or null when the constructor throws; a returned record may still be
     * uninitialized, so callers check getState().
     */
    public static final AudioRecord createRecord(int bufferSize, int source) {
        AudioRecord record;
        try {
            record = new AudioRecord(source, 16000, 16, 2, bufferSize);
        } catch (Exception e) {
            Log.e("AudioEngine", "createRecord(source=" + source + ") failed: " + e.getMessage());
            record = null;
        }
        return record;
    }

    /**
     * 将 PCM16 字节数组转换为 short 数组（little-endian）。
     */
    public static short[] bytesToShorts(byte[] bytes) {
        // An odd trailing byte is ignored: a 5-byte array gives 2 samples.
        int count = bytes.length / 2;
        short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            int offset = i * 2;
            int low = bytes[offset] & 0xff;
            // The high byte keeps its sign while the low byte is masked, so {0x34, 0x12} gives
            // 0x1234 and {0xFF, 0xFF} gives -1.
            shorts[i] = (short) (bytes[offset + 1] << 8 | low);
        }
        return shorts;
    }

    /**
     * 将 short 数组转换为 PCM16 字节数组（little-endian）。
     */
    public static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        int length = shorts.length;
        for (int i = 0; i < length; i++) {
            int offset = i * 2;
            short s = shorts[i];
            bytes[offset] = (byte) (s & 0xff);
            // An arithmetic shift then a mask keeps just the high byte: -1 (0xFFFF) writes 0xFF,
            // 0xFF, the inverse of bytesToShorts.
            bytes[offset + 1] = (byte) (s >> 8 & 0xff);
        }
        return bytes;
    }

    /**
     * Pushes bps into the live Opus encoder. When codec is not OPUS or no encoder exists, it only
     * logs and leaves pendingBitrate untouched; setCodec later builds the encoder from the bitrate
     * field.
     */
    public final void applyBitrate(int bps) {
        if (this.codec == AudioCodec.OPUS) {
            long handle = this.opusEncoderPtr;
            if (handle != 0L) {
                boolean ok = OpusCodec.INSTANCE.setEncoderBitrate(handle, bps);
                // Cleared whether or not the native call succeeded, so a failed setting is not
                // tried again on the next stopRecording.
                this.pendingBitrate = null;
                Log.i("AudioEngine", ok ? "Opus 码率已在线生效：" + bps + "bps" : "Opus 码率设置失败（保持原码率）：" + bps + "bps");
                return;
            }
        }
        Log.d("AudioEngine", "非 Opus 模式或编码器未就绪，码率 " + bps + "bps 仅记录");
    }

    public final void clearPlayQueue() {
        // Empties the jitter buffer first, then keeps calling m() on playQueue until h() and f()
        // all return false; startPlayback runs the same loop.
        jitterBuffer.clear();
        a5.b_2 queue = this.playQueue;
        queue.m();
        while (true) {
            AtomicLongFieldUpdater counter = a5.b_2.d;
            if (!queue.h(counter.get(queue), true) && !queue.f() && !queue.h(counter.get(queue), true)) {
                break;
            }
            queue.m();
        }
        Log.d("AudioEngine", "Play queue cleared");
    }

    // 解码单帧 Opus：仅在丢包（seq 间隔 > 1）时用 decodeFec 通过 FEC 恢复，否则直接 decode；seq < 0 时不做丢包检测。
    public final byte[] decodeOpus(long seq, byte[] audioData) {
        try {
            byte[] out;
            long last = this.lastSeq;
            // A gap counts only when both sequence numbers are known: with lastSeq 10 and seq 12
            // the FEC path runs, while seq 11 or a repeated 10 decodes normally.
            if (seq >= 0L && last >= 0L && seq > last + 1L) {
                this.fecRecoveryCount++;
                Log.w("AudioEngine", "Opus packet loss detected: lastSeq=" + last + ", got=" + seq + ", recovering via FEC (total=" + this.fecRecoveryCount + ")");
                // The FEC attempt is given 160 samples, one 10 ms frame at 16 kHz; if it yields
                // null, the packet is decoded as usual.
                out = OpusCodec.INSTANCE.decodeFec(this.opusDecoderPtr, audioData, 160);
                if (out == null) {
                    out = OpusCodec.INSTANCE.decode(this.opusDecoderPtr, audioData);
                }
            } else {
                out = OpusCodec.INSTANCE.decode(this.opusDecoderPtr, audioData);
            }
            // A negative seq leaves lastSeq as it was, so untracked packets do not move the
            // baseline for gap detection.
            if (seq >= 0L) {
                this.lastSeq = seq;
            }
            return out;
        } catch (Throwable t) {
            // 单帧解码异常时丢弃该帧
            Log.e("AudioEngine", "Opus decode failed (seq=" + seq + ", dataLen=" + audioData.length + "), skipping frame", t);
            return null;
        }
    }

    public final void destroyCodecs() {
        // Each handle is zeroed after it is destroyed, so a second call, or a later applyBitrate
        // or processCapture, finds no encoder or decoder.
        long handle = this.opusEncoderPtr;
        if (handle != 0L) {
            OpusCodec.INSTANCE.destroyEncoder(handle);
            this.opusEncoderPtr = 0L;
        }

        handle = this.opusDecoderPtr;
        if (handle != 0L) {
            OpusCodec.INSTANCE.destroyDecoder(handle);
            this.opusDecoderPtr = 0L;
        }
    }

    /**
     * Synchronized on the engine, like setCodec and release, so two packets cannot change the
     * dedupe state, lastSeq or the Opus decoder at the same time.
     */
    public final synchronized void enqueuePlayback(byte[] data, String codec, long seq, boolean skipEchoGuard) {
        // A packet that arrives before playback runs starts it here. The AudioTrack is rebuilt
        // only when it is missing and no started Oboe engine exists; startPlayback then clears the
        // buffers and seq trackers before this packet is queued.
        if (!this.playing) {
            Log.w("AudioEngine", "enqueuePlayback: 播放尚未就绪，惰性启动播放以保住本帧（codec=" + codec + " seq=" + seq + "）");
            if (this.audioTrack == null) {
                OboeAudioEngine engine = this.oboeEngine;
                if (engine == null || !engine.isStarted()) {
                    try {
                        if (initPlayer()) {
                            Log.i("AudioEngine", "enqueuePlayback: 播放器已重建");
                        }
                    } catch (Throwable t) {
                        Log.e("AudioEngine", "enqueuePlayback: 重建播放器失败", t);
                    }
                }
            }
            startPlayback();
        }
        // skipEchoGuard bypasses both duplicate checks and never updates lastPlayedSeq or lastSeq,
        // since decodeOpus then receives -1.
        if (!skipEchoGuard) {
            if (seq >= 0L) {
                long played = this.lastPlayedSeq;
                // Sequence numbers must rise: with lastPlayedSeq 7, seq 7 and seq 5 are dropped
                // and seq 9 passes; the initial -1 lets seq 0 through.
                if (seq <= played) {
                    Log.w("AudioEngine", "echo guard[seq]: drop dup seq=" + seq + " (played up to " + played + ", codec=" + codec + ")");
                    return;
                }
            }
            // The length fills the upper 32 bits and the unsigned content hash the lower 32, so
            // frames of different length never collide; a 100-byte frame gets 100 << 32 XOR its
            // hash.
            long fingerprint = ((long) data.length << 32) ^ (Arrays.hashCode(data) & 0xffffffffL);
            if (this.recentFrameHashes.contains(fingerprint)) {
                Log.w("AudioEngine", "echo guard[content]: drop dup frame seq=" + seq + " codec=" + codec + " size=" + data.length + " fp=" + fingerprint);
                return;
            }
            // The fingerprint is recorded before decoding, so a frame that later fails to decode
            // still blocks an identical copy.
            this.recentFrameHashes.add(fingerprint);
            // Evicts from the head, the oldest insertion, until at most 400 fingerprints remain.
            while (this.recentFrameHashes.size() > this.maxRecentFrames) {
                this.recentFrameHashes.remove(CollectionsKt.first(this.recentFrameHashes));
            }
        }
        // 首字节为帧类型：0=Opus，1=AMR-NB，2=PCM
        Pair<Byte, byte[]> header;
        // An empty packet, or a tag byte outside 0 to 2, sends the whole packet to the untagged
        // path below, which picks its handling from the codec string.
        if (data.length >= 1) {
            byte type = data[0];
            if (type == 0 || type == 1 || type == 2) {
                header = new Pair<>(Byte.valueOf(type), ArraysKt.copyOfRange(data, 1, data.length));
            } else {
                header = null;
            }
        } else {
            header = null;
        }
        if (header != null) {
            byte frameType = header.getFirst();
            byte[] payload = header.getSecond();
            // AMR frames never update lastPlayedSeq, and both decoded halves are stored under key
            // -1 instead of the packet's seq.
            if (frameType == 1) {
                byte[] pcm = null;
                AmrCodec amr = this.amrCodec;
                if (amr != null) {
                    pcm = amr.decode(payload);
                }
                if (pcm != null) {
                    // 解码结果拆成两半分别入缓冲
                    int half = pcm.length / 2;
                    this.jitterBuffer.put(-1L, ArraysKt.copyOfRange(pcm, 0, half));
                    this.jitterBuffer.put(-1L, ArraysKt.copyOfRange(pcm, half, pcm.length));
                } else {
                    Log.w("AudioEngine", "AMR decode failed, drop frame seq=" + seq);
                }
            } else {
                if (frameType == 0) {
                    // Opus payloads go through decodeOpus for gap detection; a null result drops
                    // the packet without advancing lastPlayedSeq.
                    byte[] pcm = decodeOpus(!skipEchoGuard ? seq : -1L, payload);
                    if (pcm == null) {
                        return;
                    }
                    this.jitterBuffer.put(seq, pcm);
                } else {
                    // Type 2 is already PCM and is stored as it is.
                    this.jitterBuffer.put(seq, payload);
                }
                // lastPlayedSeq advances only for guarded packets that carry a real sequence
                // number.
                if (skipEchoGuard || seq < 0L) {
                    return;
                }
                this.lastPlayedSeq = seq;
            }
            return;
        }
        // Untagged packets are decoded only when codec is "opus" and a decoder exists; any other
        // string, or a missing decoder, stores the bytes as PCM.
        if ("opus".equals(codec) && this.opusDecoderPtr != 0L) {
            byte[] pcm = decodeOpus(!skipEchoGuard ? seq : -1L, data);
            if (pcm == null) {
                return;
            }
            this.jitterBuffer.put(seq, pcm);
        } else {
            this.jitterBuffer.put(seq, data);
        }
        if (skipEchoGuard || seq < 0L) {
            return;
        }
        this.lastPlayedSeq = seq;
    }

    /**
     * Restarts playback when the playing flag is off or the job is missing or finished; when both
     * are healthy it does nothing. startPlayback itself cancels a stale job.
     */
    public final void checkPlaybackJob() {
        if (this.playing) {
            Job job = this.playbackJob;
            if (job != null && job.isActive()) {
                return;
            }
        }
        boolean isPlaying = this.playing;
        Job job = this.playbackJob;
        Boolean jobStatus = job != null ? Boolean.valueOf(job.isActive()) : null;

        Log.w("AudioEngine", "Playback job not active (isPlaying=" + isPlaying + ", jobActive=" + jobStatus + "), restarting playback");
        startPlayback();
    }

    public final boolean init() {
        // Returns true at once after a successful init; a failed init leaves initialized false, so
        // the call can be retried.
        if (this.initialized) {
            Log.w("AudioEngine", "Already initialized, skipping re-init");
            return true;
        }

        // Oboe is tried only when both the instance flag and the global OboeConfig flag are set;
        // on failure useOboe is cleared, so later calls stop trying it and capture uses
        // AudioRecord.
        if (this.useOboe && OboeConfig.enabled.booleanValue()) {
            boolean oboeReady = false;
            try {
                // The engine receives this instance. Only create() runs here; startRecording opens
                // the input stream on each press.
                OboeAudioEngine engine = new OboeAudioEngine(this);
                if (engine.create()) {
                    // An engine from an earlier init whose recorder or player failed is destroyed
                    // before it is replaced.
                    if (oboeEngine != null) {
                        oboeEngine.destroy();
                    }
                    oboeEngine = engine;
                    Object svc = context.getSystemService("audio");
                    audioManager = (svc instanceof AudioManager) ? (AudioManager) svc : null;
                    Log.i("AudioEngine", "Oboe engine created (input stream opened per-PTT)");
                    oboeReady = true;
                } else {
                    Log.w("AudioEngine", "Oboe create() failed");
                }
            } catch (Throwable e) {
                Log.e("AudioEngine", "Oboe init exception, fallback", e);
            }
            if (!oboeReady) {
                Log.w("AudioEngine", "Oboe init failed -> fallback to AudioRecord/AudioTrack");
                useOboe = false;
            } else {
                Log.i("AudioEngine", "Oboe engine ready (input stream opened per-PTT)");
            }
        }

        // Short-circuits, so a recorder failure skips the player. The recorder goes first because
        // initPlayer reads its session id in full-duplex mode.
        boolean ok = initRecorder() && initPlayer();

        if (ok) {
            // 选择 AEC 后端：WebRTC APM 可用时优先，否则用系统 AEC
            aecProcessor = (useWebRtcAec && WebRtcApmProcessor.INSTANCE.isAvailable())
                    ? WebRtcApmProcessor.INSTANCE : SystemAecProcessor.INSTANCE;
            // The APM is set up for 16 kHz, 160-sample (10 ms) frames and one channel. On the
            // first init, aecProcessor is still the system backend while initRecorder runs, so the
            // system effects are created even when the APM wins here; a later resetForReconnect
            // skips them.
            if (aecProcessor == WebRtcApmProcessor.INSTANCE) {
                WebRtcApmProcessor.INSTANCE.init(16000, 160, 1);
            }
            Log.i("AudioEngine", "AEC backend selected: " + aecProcessor.getName() + " (useWebRtcAec=" + useWebRtcAec + ")");
            initialized = true;
        }
        return ok;
    }

    public final boolean initPlayer() {
        // 4 is CHANNEL_OUT_MONO and 2 is ENCODING_PCM_16BIT; -2 and -1 are the ERROR_BAD_VALUE and
        // ERROR results.
        int minBufferSize = AudioTrack.getMinBufferSize(16000, 4, 2);
        if (minBufferSize == -2 || minBufferSize == -1) {
            Log.e("AudioEngine", "Failed to get min buffer size for playback");
            return false;
        }
        // At least 6400 bytes, which is 200 ms of 16 kHz mono PCM16: a minimum of 1280 gives 5120,
        // raised to 6400, while a minimum of 2000 gives 8000.
        int bufferSize = Math.max(6400, minBufferSize * 4);
        try {
            // 全双工时与 AudioRecord 共享 audioSessionId，供系统 AEC 取得播放参考
            int fullDuplexSession = (this.fullDuplex && this.audioRecord != null) ? this.audioRecord.getAudioSessionId() : 0;
            // A positive session id, available only in full-duplex mode with a live recorder, puts
            // the track on the recorder's session with voice-communication attributes.
            if (fullDuplexSession > 0) {
                AudioTrack.Builder builder = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(bufferSize)
                        .setSessionId(fullDuplexSession)
                        .setTransferMode(AudioTrack.MODE_STREAM);
                this.audioTrack = builder.build();
            } else {
                // Legacy constructor: stream type 3 is STREAM_MUSIC and the final 1 is
                // MODE_STREAM.
                this.audioTrack = new AudioTrack(3, 16000, 4, 2, bufferSize, 1);
            }
        } catch (Exception e) {
            Log.e("AudioEngine", "Failed to create AudioTrack", e);
            return false;
        }
        AudioTrack track = this.audioTrack;
        // State 1 is STATE_INITIALIZED; any other state releases the track and leaves audioTrack
        // null, so startPlayback can retry initPlayer.
        if (track != null && track.getState() == 1) {
            Object systemService = this.context.getSystemService("audio");
            // The route methods do nothing while audioManager is null, so it is fetched here as
            // well as in the Oboe branch of init.
            this.audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
            return true;
        }
        Log.e("AudioEngine", "AudioTrack not initialized");
        if (track != null) {
            track.release();
        }
        this.audioTrack = null;
        return false;
    }

    public final boolean initRecorder() {
        // Same format as createRecord: 16 is CHANNEL_IN_MONO and 2 is ENCODING_PCM_16BIT.
        int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
        if (minBufferSize == -2 || minBufferSize == -1) {
            Log.e("AudioEngine", "Failed to get min buffer size for recording");
            return false;
        }
        // At least 3200 bytes, which is 100 ms of 16 kHz mono PCM16.
        int bufferSize = Math.max(minBufferSize * 4, 3200);
        // A recorder left by an earlier init whose player failed is released before it is replaced.
        if (this.audioRecord != null) {
            this.audioRecord.release();
        }
        // Source 7 is VOICE_COMMUNICATION; when that record is null or not initialized, it is
        // released and source 1 (MIC) is tried once.
        this.audioRecord = createRecord(bufferSize, 7);
        AudioRecord rec = this.audioRecord;
        if (rec == null || rec.getState() != 1) {
            try {
                AudioRecord failedRecord = this.audioRecord;
                if (failedRecord != null) {
                    failedRecord.release();
                }
            } catch (Throwable th) {
            }
            Log.w("AudioEngine", "VOICE_COMMUNICATION source not initialized, fallback to MIC");
            this.audioRecord = createRecord(bufferSize, 1);
        }
        AudioRecord fallbackRecord = this.audioRecord;
        if (fallbackRecord == null || fallbackRecord.getState() != 1) {
            Log.e("AudioEngine", "AudioRecord not initialized (both sources failed) — 检查麦克风权限/占用");
            return false;
        }
        AudioRecord mic = this.audioRecord;
        // The effects attach to this session id; with the WebRTC APM selected they are skipped,
        // because processCapture runs the APM on each chunk.
        int sessionId = mic != null ? mic.getAudioSessionId() : 0;
        if (this.aecProcessor == WebRtcApmProcessor.INSTANCE) {
            Log.i("AudioEngine", "WebRTC APM active — skip system AcousticEchoCanceler/NoiseSuppressor/AGC (APM handles them)");
            return true;
        }
        // Each effect is released before its replacement, so a rebuild after reconnect leaves only
        // one instance per effect type.
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler canceler = AcousticEchoCanceler.create(sessionId);
            if (canceler != null) {
                canceler.setEnabled(true);
            } else {
                canceler = null;
            }
            // The one of an earlier recorder (a reconnect) is released before it is replaced.
            if (this.echoCanceler != null) {
                this.echoCanceler.release();
            }
            this.echoCanceler = canceler;
            Log.i("AudioEngine", "Echo canceler enabled");
        } else {
            Log.w("AudioEngine", "AcousticEchoCanceler not available on this device");
        }
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor suppressor = NoiseSuppressor.create(sessionId);
            if (suppressor != null) {
                suppressor.setEnabled(true);
            } else {
                suppressor = null;
            }
            if (this.noiseSuppressor != null) {
                this.noiseSuppressor.release();
            }
            this.noiseSuppressor = suppressor;
            Log.i("AudioEngine", "Noise suppressor enabled");
        } else {
            Log.w("AudioEngine", "NoiseSuppressor not available");
        }
        // A missing AGC still counts as success; this method returns false only when both sources
        // fail.
        if (!AutomaticGainControl.isAvailable()) {
            Log.w("AudioEngine", "AutomaticGainControl not available");
            return true;
        }
        AutomaticGainControl agc = AutomaticGainControl.create(sessionId);
        if (agc != null) {
            agc.setEnabled(true);
        } else {
            agc = null;
        }
        if (this.gainControl != null) {
            this.gainControl.release();
        }
        this.gainControl = agc;
        Log.i("AudioEngine", "Automatic gain control enabled");
        return true;
    }

    public final void processCapture(byte[] chunk) {
        // Outside a press, chunks are dropped only while a started Oboe engine exists; otherwise
        // processing continues even with recording false.
        if (!this.recording) {
            OboeAudioEngine engine = this.oboeEngine;
            if (engine != null && engine.isStarted()) {
                return;
            }
        }
        AecProcessor processor = this.aecProcessor;
        // The system backend works through the AcousticEchoCanceler bound to the recorder session,
        // so only other backends process bytes here.
        if (processor != SystemAecProcessor.INSTANCE) {
            chunk = processor.process(chunk);
        }
        // Helper noise suppression runs only when it is enabled, when the APM (which handles noise
        // itself) is not the backend, and when the chunk holds whole 16-bit samples.
        if (this.noiseSuppressionEnabled && this.aecProcessor != WebRtcApmProcessor.INSTANCE && chunk.length % 2 == 0) {
            short[] samples = bytesToShorts(chunk);
            chunk = shortsToBytes(this.noiseSuppressorHelper.processPcmFrame(samples));
        }
        if (this.vadEnabled) {
            // 能量 VAD：RMS 超过阈值判为语音，低于阈值时按挂起帧数延续
            VadDetector vad = this.vadDetector;
            short[] samples = bytesToShorts(chunk);
            boolean speech;
            // An empty chunk resets speaking but leaves hangoverCounter unchanged.
            if (samples.length == 0) {
                vad.speaking = false;
                speech = false;
            } else {
                double sum = 0.0;
                for (short s : samples) {
                    double value = s;
                    sum += value * value;
                }
                int hangover;
                // Compares the RMS of the chunk with the threshold; samples {1000, -1000} give an
                // RMS of 1000. At or above the threshold the hangover is rearmed. Below it, with
                // hangoverFrames 3, three more quiet chunks still count as speech and the fourth
                // is silence.
                if (Math.sqrt(sum / samples.length) >= vad.threshold) {
                    hangover = vad.hangoverFrames;
                    vad.hangoverCounter = hangover;
                    vad.speaking = true;
                } else {
                    hangover = vad.hangoverCounter;
                    if (hangover <= 0) {
                        vad.speaking = false;
                    } else {
                        hangover--;
                        vad.hangoverCounter = hangover;
                        vad.speaking = true;
                    }
                }
                speech = vad.speaking;
            }
            if (speech != this.speechDetected) {
                this.speechDetected = speech;
            }
        }
        AmrCodec amr;
        // AMR is used only when setCodecMode selected it and the codec is ready; ready is read
        // again under the codec's monitor, which release also holds.
        if (this.activeCodec == AudioCodec.AMR_NB && (amr = this.amrCodec) != null && amr.ready) {
            byte[] encoded;
            synchronized (amr) {
                boolean ready = amr.ready;
                encoded = null;
                if (ready) {
                    // 16kHz → 8kHz：相邻两个采样取平均后累积到 AMR 帧缓冲
                    int narrowLength = chunk.length / 2;
                    byte[] narrow = new byte[narrowLength];
                    int sampleCount = narrowLength / 2;
                    for (int i = 0; i < sampleCount; i++) {
                        int offset = i * 4;
                        short first = AmrCodec.readShortLE(offset, chunk);
                        AmrCodec.writeShortLE(narrow, i * 2, (short) ((AmrCodec.readShortLE(offset + 2, chunk) + first) / 2));
                    }
                    System.arraycopy(narrow, 0, amr.pcmBuffer, amr.pcmBufferPos, narrowLength);
                    // Once 320 bytes (160 samples at 8 kHz, two 10 ms chunks) have gathered, the
                    // first 320 bytes are encoded and the position returns to 0; bytes beyond 320
                    // are not carried over.
                    if ((amr.pcmBufferPos += narrowLength) >= 320) {
                        byte[] frame = Arrays.copyOf(amr.pcmBuffer, 320);
                        amr.pcmBufferPos = 0;
                        encoded = amr.encode(frame);
                    }
                }
            }
            // The tag byte 1 in front of the encoded frame is what enqueuePlayback parses as
            // AMR-NB.
            if (encoded != null) {
                AudioPacketSender sink = this.packetSink;
                if (sink != null) {
                    byte[] packet = new byte[encoded.length + 1];
                    packet[0] = 1;
                    System.arraycopy(encoded, 0, packet, 1, encoded.length);
                    sink.send(packet);
                }
            }
        } else {
            long encoderPtr;
            // Without AMR, an OPUS codec with a live encoder sends tag 0; otherwise the raw chunk
            // goes out with tag 2. A null encoder result sends nothing.
            if (this.codec == AudioCodec.OPUS && (encoderPtr = this.opusEncoderPtr) != 0L) {
                byte[] encoded = OpusCodec.INSTANCE.encode(encoderPtr, chunk);
                if (encoded != null) {
                    AudioPacketSender sink = this.packetSink;
                    if (sink != null) {
                        byte[] packet = new byte[encoded.length + 1];
                        packet[0] = 0;
                        System.arraycopy(encoded, 0, packet, 1, encoded.length);
                        sink.send(packet);
                    }
                }
            } else {
                AudioPacketSender sink = this.packetSink;
                if (sink != null) {
                    byte[] packet = new byte[chunk.length + 1];
                    packet[0] = 2;
                    System.arraycopy(chunk, 0, packet, 1, chunk.length);
                    sink.send(packet);
                }
            }
        }
        // frameCounter is tested before it is incremented, so chunks 0, 50, 100 and so on are
        // logged.
        if (this.frameCounter % 50 == 0L) {
            String rnn;
            if (this.noiseSuppressionEnabled) {
                rnn = NoiseSuppressorHelper.nativeLoaded ? "on(native)" : "on(passthrough)";
            } else {
                rnn = "off";
            }
            String vadState = this.speechDetected ? "speech" : "silence";
            Log.i("AudioEngine", "Rec#" + this.frameCounter + " codec=" + this.codec + " opusPtr=" + this.opusEncoderPtr + " agc=off rnn=" + rnn + " vad=" + vadState);
        }
        this.frameCounter += 1L;
    }

    // 从抖动缓冲取出指定字节数的 PCM；预缓冲未达到门限时返回 null
    public final byte[] readPlayback(int length) {
        byte[] out = null;
        if (length <= 0) {
            return null;
        }
        JitterBuffer buffer = this.jitterBuffer;
        synchronized (buffer.lock) {
            // An empty buffer returns null; the first read after a clear takes the lowest buffered
            // key as nextSeq.
            if (!buffer.frames.isEmpty()) {
                if (buffer.nextSeq < 0L) {
                    buffer.nextSeq = ((Number) buffer.frames.firstKey()).longValue();
                }
                // Buffered frames are counted as the key span from nextSeq to the highest key:
                // keys 5 to 8 with nextSeq 5 give 4, even if key 6 is absent.
                int buffered = (int) ((Long) buffer.frames.lastKey() - buffer.nextSeq + 1L);
                // The first time the prefill target is met, primed is set, and this method never
                // clears it, so later reads go ahead whenever the map is not empty.
                if (buffer.primed || buffered >= buffer.prefillFrames) {
                    buffer.primed = true;
                    out = new byte[length];
                    int filled = 0;
                    // Frames are joined into exactly length bytes; when a frame is longer than the
                    // space left, only its head up to that space is copied and the loop ends.
                    while (filled < length) {
                        byte[] frame = buffer.takeFrame();
                        int remaining = length - filled;
                        if (frame.length <= remaining) {
                            System.arraycopy(frame, 0, out, filled, frame.length);
                            filled += frame.length;
                            continue;
                        }
                        System.arraycopy(frame, 0, out, filled, remaining);
                        filled += remaining;
                    }
                }
            }
        }
        return out;
    }

    public final synchronized void release() {
        // Capture and playback are stopped first, cancelling their jobs, before the codecs and
        // effects they use are destroyed.
        stopRecording();
        stopPlayback();
        // 恢复 NORMAL 音频模式
        routeToSpeaker();
        destroyCodecs();
        // With the handles gone, codec goes back to PCM so that a later setCodec(OPUS) builds them
        // again.
        this.codec = AudioCodec.PCM;
        try {
            AmrCodec amr = this.amrCodec;
            if (amr != null) {
                synchronized (amr) {
                    // AMR is released under its own monitor, the same one processCapture holds
                    // while encoding.
                    amr.release();
                }
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "release: amr release failed", t);
        }
        this.amrCodec = null;

        WebRtcApmProcessor.INSTANCE.release();

        AcousticEchoCanceler canceler = this.echoCanceler;
        if (canceler != null) {
            canceler.release();
        }
        this.echoCanceler = null;

        NoiseSuppressor suppressor = this.noiseSuppressor;
        if (suppressor != null) {
            suppressor.release();
        }
        this.noiseSuppressor = null;

        AutomaticGainControl control = this.gainControl;
        if (control != null) {
            control.release();
        }
        this.gainControl = null;

        this.noiseSuppressorHelper.release();
        VadDetector vad = this.vadDetector;
        // The VAD hangover is cleared, so a later session does not start in the speech state.
        vad.hangoverCounter = 0;
        vad.speaking = false;

        OboeAudioEngine engine = this.oboeEngine;
        if (engine != null) {
            engine.destroy();
        }
        this.oboeEngine = null;

        AudioRecord record = this.audioRecord;
        if (record != null) {
            record.release();
        }
        this.audioRecord = null;

        AudioTrack track = this.audioTrack;
        if (track != null) {
            track.release();
        }
        this.audioTrack = null;

        // All state flags are cleared, so the next init runs in full rather than returning early.
        this.initialized = false;
        this.recording = false;
        this.playing = false;

        this.playQueue.cancel(null);

        Log.i("AudioEngine", "AudioEngine released");
    }

    /**
     * 重连后重置音频链路：停止录音/播放、清空播放队列与 JitterBuffer、
     * 释放并重建 AudioRecord/AudioTrack。
     *
     * 保留 Opus 编解码指针。
     */
    public final synchronized boolean resetForReconnect() {
        Log.w("AudioEngine", "resetForReconnect: 重连后重置音频链路（保留 Opus 指针与播放队列）");
        try {
            // Each step has its own catch, so one failure does not stop the rest of the teardown.
            stopRecording();
        } catch (Throwable t) {
            Log.e("AudioEngine", "resetForReconnect: stopRecording failed", t);
        }
        try {
            stopPlayback();
        } catch (Throwable t) {
            Log.e("AudioEngine", "resetForReconnect: stopPlayback failed", t);
        }
        try {
            clearPlayQueue();
        } catch (Throwable t) {
            Log.e("AudioEngine", "resetForReconnect: clearPlayQueue failed", t);
        }
        // Both seq trackers return to -1, so the first packets after the reset are neither seen as
        // a gap nor dropped as duplicates, whatever numbers they carry.
        this.lastSeq = -1L;
        this.lastPlayedSeq = -1L;
        try {
            AmrCodec amr = this.amrCodec;
            if (amr != null) {
                amr.reset();
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "resetForReconnect: amr reset failed", t);
        }

        // 释放旧的 audioRecord/audioTrack，下次重新创建
        try {
            AudioRecord record = this.audioRecord;
            if (record != null) {
                record.release();
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "release old AudioRecord: " + t.getMessage());
        }
        this.audioRecord = null;
        try {
            AudioTrack track = this.audioTrack;
            if (track != null) {
                track.release();
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "release old AudioTrack: " + t.getMessage());
        }
        this.audioTrack = null;

        // 重建录音器与播放器（保留 codec/Opus 指针）
        boolean ok;
        try {
            // codec, activeCodec and the Opus handles are left as they were, so sending resumes
            // with the same encoder.
            ok = initRecorder() && initPlayer();
        } catch (Throwable t) {
            Log.e("AudioEngine", "resetForReconnect: 重建录音/播放器失败", t);
            ok = false;
        }
        this.initialized = ok;
        // recording is forced false, so the next startRecording runs from scratch, while playback
        // is restarted right away below.
        this.recording = false;

        if (ok) {
            try {
                startPlayback();
            } catch (Throwable t) {
                Log.e("AudioEngine", "resetForReconnect: startPlayback failed", t);
            }
            Log.i("AudioEngine", "resetForReconnect: 音频链路已重建并恢复播放");
        } else {
            Log.e("AudioEngine", "resetForReconnect: 重建失败，调用方需回退到常规 init() 重试");
        }
        return ok;
    }

    /**
     * 全双工路由：MODE_IN_COMMUNICATION + 打开扬声器，通话音量调到最大；
     * 媒体音量为 0 时提到最大值的 70%。
     */
    public final void enableFullDuplexRoute() {
        AudioManager am = this.audioManager;
        // Does nothing until init or initPlayer has fetched audioManager.
        if (am == null) return;
        try {
            // Each adjustment sits in its own try, so a refused mode change still lets the speaker
            // and volume settings apply.
            if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "setMode IN_COMMUNICATION failed", t);
        }
        try {
            am.setSpeakerphoneOn(true);
        } catch (Throwable t) {
            Log.w("AudioEngine", "setSpeakerphoneOn=true failed", t);
        }
        // 通话音量顶到最大
        try {
            int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int curVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (maxVol > 0 && curVol < maxVol) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0);
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "voice-call volume adjust skipped", t);
        }
        try {
            int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (maxMusic > 0 && curMusic <= 0) {
                // Uses 70% of the media maximum, at least 1: a maximum of 15 gives 10, and a
                // maximum of 1 gives 0.7, truncated to 0 and raised to 1.
                int target = (int) (maxMusic * 0.7f);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, target >= 1 ? target : 1, 0);
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "music volume adjust skipped", t);
        }
        Log.i("AudioEngine", "Route -> FULLDUPLEX SPEAKER (mode=IN_COMMUNICATION, speakerphone=true, shared AEC session)");
    }

    /**
     * 切回 MODE_NORMAL 并保持扬声器外放；媒体音量为 0 时提到最大值的 70%。
     */
    public final void routeToSpeaker() {
        AudioManager am = this.audioManager;
        // release, stopPlayback and startPlayback (outside full duplex) all call this, so the mode
        // returns to NORMAL there too; it does nothing without audioManager.
        if (am == null) return;
        try {
            if (am.getMode() != AudioManager.MODE_NORMAL) {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "setMode NORMAL failed", t);
        }
        try {
            am.setSpeakerphoneOn(true);
        } catch (Throwable t) {
            Log.w("AudioEngine", "setSpeakerphoneOn failed", t);
        }
        try {
            int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (maxMusic > 0 && curMusic <= 0) {
                int target = (int) (maxMusic * 0.7f);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, target >= 1 ? target : 1, 0);
            }
        } catch (Throwable t) {
            Log.w("AudioEngine", "music volume adjust skipped", t);
        }
        Log.i("AudioEngine", "Route -> SPEAKER (PTT, mode=NORMAL, speakerphone=true)");
    }

    // 在 OPUS 与 AMR-NB 之间切换发送编码；AMR 未就绪时保持当前模式
    public final synchronized void setCodecMode(AudioCodec mode) {
        // Any value other than AMR_NB selects OPUS; repeating the current mode returns early
        // without resetting AMR.
        if (mode == this.activeCodec) {
            return;
        }
        AudioCodec amrNb = AudioCodec.AMR_NB;
        String message;
        if (mode == amrNb) {
            AmrCodec amr = this.amrCodec;
            if (amr == null || !amr.ready) {
                Log.w("AudioEngine", "AMR 不可用（设备不支持或预建失败），保持当前模式=" + this.activeCodec);
                return;
            }
            // reset() runs before activeCodec changes, so processCapture never sees AMR selected
            // while its earlier state remains.
            amr.reset();
            this.activeCodec = amrNb;
            message = "★ 编解码切换 → AMR-NB 保底档（弱网触底）";
        } else {
            this.activeCodec = AudioCodec.OPUS;
            message = "编解码切换 → OPUS（恢复）";
        }
        Log.i("AudioEngine", message);
    }

    public final synchronized void setCodec(AudioCodec codec) {
        // Switching to a different codec always destroys both Opus handles first, so going from
        // OPUS to PCM and back does not keep old handles.
        if (codec == this.codec) {
            return;
        }

        destroyCodecs();
        this.codec = codec;
        Log.i("AudioEngine", "Audio codec set to: " + codec.getValue());

        // An OPUS request with Opus available builds both handles at the current bitrate and
        // returns here.
        if (codec == AudioCodec.OPUS) {
            OpusCodec opus = OpusCodec.INSTANCE;
            if (opus.isAvailable()) {
                this.opusEncoderPtr = opus.createEncoder(this.bitrate);
                this.opusDecoderPtr = opus.createDecoder();
                // 创建编码器时已应用当前码率，挂起的码率更新作废
                this.pendingBitrate = null;
                // 切到 Opus 时一并预建 AMR-NB 编解码器（仅在设备支持时）
                if (this.amrCodec == null && AmrSupport.isSupported()) {
                    try {
                        // amrCodec stays null when construction throws, which setCodecMode treats
                        // as AMR being unavailable.
                        this.amrCodec = new AmrCodec();
                    } catch (Throwable t) {
                        Log.w("AudioEngine", "AMR 预建失败", t);
                        this.amrCodec = null;
                    }
                }
                Log.i("AudioEngine", "Opus encoder/decoder initialized: bitrate=" + this.bitrate + "bps" + " amrReady=" + (this.amrCodec != null));
                return;
            }
        }

        // Without the native library, codec is reset to PCM, so processCapture sends raw PCM and
        // no handles exist.
        if (codec == AudioCodec.OPUS && !OpusCodec.INSTANCE.isAvailable()) {
            Log.w("AudioEngine", "Opus not available, falling back to PCM");
            this.codec = AudioCodec.PCM;
        }
    }

    /**
     * 设置全双工路由；开启时 initPlayer() 让 AudioTrack 与 AudioRecord 共享 audioSessionId 供 AEC 使用。
     */
    public final void setFullDuplexRoute(boolean enable) {
        // The flag only affects session sharing the next time initPlayer builds a track; the route
        // itself changes at once.
        this.fullDuplex = enable;
        if (enable) {
            enableFullDuplexRoute();
        } else {
            routeToSpeaker();
        }
        Log.i("AudioEngine", "setFullDuplexRoute(" + enable + ")");
    }

    public final synchronized void setBitrate(int bps) {
        // Clamped first: 3000 becomes 6000 and 100000 becomes 64000.
        int normalized = RangesKt.coerceIn(bps, 6000, 64000);

        // 码率滞回：变化 < 2kbps 时忽略，避免抖动
        if (Math.abs(normalized - this.bitrate) < 2000) {
            Log.d("AudioEngine", "码率变化 <2kbps，迟滞忽略：" + this.bitrate + " → " + normalized);
            return;
        }

        // The field is updated even when the change is deferred, so a setCodec during a press
        // builds the encoder at the new rate.
        this.bitrate = normalized;

        if (this.recording) {
            this.pendingBitrate = normalized;
            Log.i("AudioEngine", "PTT 讲话中，码率 " + normalized + "bps 挂起，松话后应用");
            return;
        }
        applyBitrate(normalized);
    }

    public final void startPlayback() {
        Job job = this.playbackJob;
        boolean jobActive = job != null && job.isActive();
        boolean isPlaying = this.playing;
        // The flag plus a live job means playback already runs; exactly one of the two means a
        // half-stopped state, so the old job is cancelled before starting again.
        if (isPlaying && jobActive) {
            Log.d("AudioEngine", "startPlayback: 播放协程已在运行，跳过");
            return;
        }
        if (isPlaying || jobActive) {
            Log.w("AudioEngine", "startPlayback: 检测到播放状态错乱(isPlaying=" + isPlaying + ",jobActive=" + jobActive + ")，强制重启");
            this.playing = false;
            try {
                Job oldJob = this.playbackJob;
                if (oldJob != null) {
                    oldJob.cancel(null);
                }
            } catch (Throwable th) {
            }
            this.playbackJob = null;
        }
        // Starting resets the queue, the jitter buffer and both seq trackers, so earlier packets
        // are discarded and the first new packet is judged neither a duplicate nor a gap.
        this.playing = true;
        a5.b_2 queue = this.playQueue;
        queue.m();
        while (true) {
            AtomicLongFieldUpdater counter = a5.b_2.d;
            if (!queue.h(counter.get(queue), true) && !queue.f() && !queue.h(counter.get(queue), true)) {
                break;
            }
            queue.m();
        }
        this.lastSeq = -1L;
        this.lastPlayedSeq = -1L;
        this.jitterBuffer.clear();
        // A missing track is rebuilt; if that fails, play() is skipped but the job is still
        // launched.
        if (this.audioTrack == null) {
            try {
                initPlayer();
            } catch (Throwable t) {
                Log.e("AudioEngine", "startPlayback: initPlayer failed", t);
            }
        }
        try {
            AudioTrack track = this.audioTrack;
            if (track != null) {
                track.play();
            }
        } catch (Throwable t) {
            Log.e("AudioEngine", "AudioTrack play() failed", t);
        }
        Log.i("AudioEngine", "Playback started (Oboe input-only, AudioTrack output)");
        if (this.fullDuplex) {
            enableFullDuplexRoute();
        } else {
            routeToSpeaker();
        }
        // PlaybackLoop runs on the IO dispatcher in the lifecycle scope, so it ends with that
        // scope as well as through stopPlayback.
        this.playbackJob = BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new PlaybackLoop(this, null));
    }

    public final void startRecording() {
        if (this.recording) {
            Log.w("AudioEngine", "Already recording");
            return;
        }
        // 每次 PTT 启动 Oboe 输入流，失败时回退到 AudioRecord
        OboeAudioEngine oboe = this.oboeEngine;
        // A non-zero start() result or an exception destroys the Oboe engine and clears useOboe,
        // so this press and later ones use AudioRecord.
        if (oboe != null) {
            try {
                if (!oboe.isStarted()) {
                    int start = this.oboeEngine.start();
                    if (start != 0) {
                        Log.w("AudioEngine", "Oboe start() failed on PTT (code " + start + "), fallback to AudioRecord");
                        this.useOboe = false;
                        OboeAudioEngine failed = this.oboeEngine;
                        if (failed != null) {
                            failed.destroy();
                        }
                        this.oboeEngine = null;
                    }
                }
            } catch (Throwable th) {
                Log.e("AudioEngine", "Oboe startRecording failed, fallback", th);
                this.useOboe = false;
                oboe.destroy();
                this.oboeEngine = null;
            }
        }
        OboeAudioEngine started = this.oboeEngine;
        // With Oboe running, no record coroutine is launched; the engine was handed this instance
        // in init.
        if (started != null && started.isStarted()) {
            this.recording = true;
            Log.i("AudioEngine", "Recording via Oboe (callback-driven, fresh stream)");
            return;
        }
        AudioRecord rec = this.audioRecord;
        if (rec == null) {
            // audioRecord 为空说明 init() 失败或已被 release()，录音协程无法启动。
            Log.e("AudioEngine", "startRecording: audioRecord is NULL! " +
                    "init() may have failed or release() was called. isInitialized=" + this.initialized);
            return;
        }
        // recording is set before RecordLoop is launched; when audioRecord is null above, it stays
        // false.
        this.recording = true;

        Log.i("AudioEngine", "startRecording: audioRecord is not null, state=" +
              Integer.valueOf(rec.getState()) + ", starting...");

        this.recordJob = BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new RecordLoop(this, null));
    }

    public final void stopPlayback() {
        this.playing = false;
        Job job = this.playbackJob;
        if (job != null) {
            job.cancel(null);
        }
        this.playbackJob = null;
        routeToSpeaker();
    }

    public final void stopRecording() {
        // recording goes false first, so the pending bitrate check below can pass and
        // processCapture starts dropping Oboe chunks.
        this.recording = false;
        Job job = this.recordJob;
        if (job != null) {
            job.cancel(null);
        }
        this.recordJob = null;
        OboeAudioEngine oboe = this.oboeEngine;
        // Only the Oboe input stream is stopped and the engine stays for the next press;
        // AudioRecord capture ends by cancelling recordJob.
        if (oboe != null && oboe.isStarted()) {
            OboeAudioEngine oboeAudioEngine = this.oboeEngine;
            if (oboeAudioEngine != null) {
                oboeAudioEngine.stop();
            }
            Log.i("AudioEngine", "Oboe input stream stopped (mic released)");
        }
        // 松开 PTT 后应用挂起的码率更新
        try {
            // Locks the engine because setBitrate writes pendingBitrate under the same monitor;
            // recording is checked again in case a new press started in between.
            synchronized (this) {
                Integer bps = this.pendingBitrate;
                if (bps != null) {
                    int bpsValue = bps.intValue();
                    if (!this.recording) {
                        applyBitrate(bpsValue);
                    }
                }
            }
        } catch (Throwable th) {
            Log.e("AudioEngine", "applyPendingBitrate failed", th);
        }
    }
}
