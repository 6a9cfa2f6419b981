/*
 * Captures 16 kHz mono 16-bit PCM from the microphone, through Oboe when its input stream starts
 * and otherwise through AudioRecord. Each chunk passes through echo cancellation, gain, noise
 * suppression, voice detection, tail muting and soft clipping, then goes to uplinkTransport with a
 * one-byte tag: 0 Opus, 1 AMR-NB, 2 raw PCM. Incoming frames enter enqueuePlayback, pass a
 * duplicate guard, are decoded and stored in the jitter buffer by sequence number;
 * pullPlaybackFrame drains that buffer, or makes fading concealment audio when it is empty. init
 * must succeed before recording, and startPlayback resets all sequence and buffer state each time
 * it runs.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import androidx.lifecycle.LifecycleCoroutineScope;

import java.util.Arrays;
import java.util.LinkedHashSet;

import app.callbacks.FeatureFlags;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import codec.AmrNbCodec;

import net.fenvebex.app.audio.AecProcessor;
import net.fenvebex.app.audio.NoiseSuppressorHelper;
import net.fenvebex.app.audio.OboeAudioEngine;
import net.fenvebex.app.audio.OpusCodec;
import net.fenvebex.app.audio.SystemAecProcessor;
import net.fenvebex.app.audio.WebRtcApmProcessor;
import net.fenvebex.app.model.AudioCodec;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class AudioEngine {

    private static final String TAG = "AudioEngine";

    /**
     * At 16000 Hz, 160 samples (320 bytes of 16-bit PCM) last 10 ms; that 160 recurs in the APM
     * init, the FEC decode, the concealment template and scratchBuffer.
     */
    private static final int SAMPLE_RATE = 16000;

    public final Context context;

    public final CoroutineScope scope;

    public AudioRecord audioRecord = null;

    public AudioTrack audioTrack = null;

    public AudioManager audioManager = null;

    public boolean initialized = false;

    /**
     * Decides whether initPlayer puts the track on the recorder's audio session and which route
     * startPlayback applies.
     */
    public boolean fullDuplex = false;
    public boolean speechDetected = false;
    public AcousticEchoCanceler echoCanceler = null;

    public boolean noiseSuppressEnabled = false;

    /**
     * Multiplier for playback; setAudioConfig only replaces it with values from 0.5 to 4.0.
     */
    public float playbackGain = 1.6f;

    public boolean downlinkAgcEnabled = true;
    /**
     * startPlayback resets this limiter's gain to 1.0 every time playback restarts.
     */
    public final Limiter downlinkLimiter = new Limiter(2600.0d, 30);

    /**
     * Becomes true only inside initRecorder, when the platform reports AGC available; init reads
     * it afterwards to decide on the software fallback.
     */
    public boolean systemAgcEnabled = false;

    /**
     * Used by encodeChunk only while softwareAgcActive is set and the WebRTC APM is not the AEC
     * backend; release puts its gain back to 1.0.
     */
    public final Limiter softAgc = new Limiter(0.0d, 31);
    public boolean softwareAgcActive = false;

    /**
     * Holds threshold, hangoverFrames, hangoverLeft and speaking for the RMS voice detector in
     * encodeChunk.
     */
    public final VadState vad = new VadState();
    public final boolean vadEnabled = true;

    /**
     * Tail-mute state for encodeChunk: quiet chunks counted since the last loud one, and whether
     * any loud chunk has been seen; startRecording clears both.
     */
    public int silenceCount = 0;
    public boolean speechSeen = false;

    /**
     * Starts from the global flag and is cleared whenever Oboe creation or start fails, so that
     * later calls stay on AudioRecord/AudioTrack.
     */
    public volatile boolean oboeEnabled = FeatureFlags.OBOE_ENABLED.booleanValue();
    public OboeAudioEngine oboeEngine = null;

    /**
     * Only a preference: init picks the WebRTC APM when this is true and the APM reports itself
     * available, otherwise the system processor.
     */
    public volatile boolean useWebRtcAec = true;
    public AecProcessor aecProcessor = SystemAecProcessor.INSTANCE;

    /**
     * Counts chunks passed through encodeChunk; every 50th one, starting at 0, writes a status log
     * line.
     */
    public long frameCount = 0L;
    public final JitterBuffer jitterBuffer = new JitterBuffer();
    /**
     * Wraps the same jitterBuffer and keeps the last played samples, a fade gain and two counters
     * for loss concealment; its active flag comes from setAudioConfig's elastic_enabled.
     */
    public final ChannelState concealer = new ChannelState(jitterBuffer);

    public final byte[] scratchBuffer = new byte[320];

    /**
     * Last sequence number given to decodeOpus; -1 means none yet, so the next packet is never
     * taken for a loss.
     */
    public long lastSeq = -1L;

    /**
     * Sequence number of the last accepted remote frame; enqueuePlayback drops remote frames whose
     * non-negative seq is at or below it.
     */
    public long lastPlayedSeq = -1L;
    /**
     * Fingerprints of recent remote frames in insertion order, kept to at most maxRecentFrames
     * entries.
     */
    public final LinkedHashSet<Long> recentFrames = new LinkedHashSet<>();

    public final int maxRecentFrames = 400;

    public boolean isPlaying = false;
    public AudioCodec captureCodec = AudioCodec.PCM;
    /**
     * encodeChunk reads this to send AMR-NB instead of the captureCodec path; setUplinkCodec
     * sets AMR_NB only when the AMR codec is ready.
     */
    public volatile AudioCodec uplinkCodec = AudioCodec.OPUS;
    /**
     * Native Opus handles, where 0 means none; setCaptureCodec creates them and releaseOpus frees
     * them and sets them back to 0.
     */
    public long opusEncoder = 0L;
    public long opusDecoder = 0L;
    public int packetLossCount = 0;
    /**
     * Kept within 6000 to 64000 bps by setBitrate and used when a new encoder is created.
     */
    public volatile int bitrate = 32000;
    /**
     * Bitrate held back while recording; stopRecording applies it, and applyBitrate or
     * setCaptureCodec clears it.
     */
    public Integer pendingBitrate;
    public AmrCodec amrCodec;
    public boolean isRecording = false;
    public Function1<? super byte[], Unit> uplinkTransport;
    public Job recordJob;
    public Job playbackJob;
    /**
     * drainPlayQueue empties this queue on startPlayback and clearPlayQueue, and release cancels
     * it.
     */
    public final Channel<Object> playQueue = ChannelKt.Channel(Channel.BUFFERED, BufferOverflow.SUSPEND, null);
    public final NoiseSuppressorHelper noiseSuppressorHelper = new NoiseSuppressorHelper();
    public NoiseSuppressor noiseSuppressor = null;
    public AutomaticGainControl agc = null;

    public AudioEngine(Context context, LifecycleCoroutineScope scope) {
        this.scope = scope;
        this.context = context;
    }

    /**
     * Turns a constructor exception into null; callers still check getState, because a record can
     * be built yet not initialized.
     */
    public static final AudioRecord createRecord(int bufferSize, int source) {
        try {
            return new AudioRecord(
                    source,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );
        } catch (Exception e) {
            Log.e(TAG, "createRecord(source=" + source + ") failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads little-endian 16-bit samples and ignores a trailing odd byte. Example: {0x34, 0x12}
     * gives 0x1234 = 4660; {0xFF, 0xFF} gives hi = -256 (the byte is sign-extended before
     * shifting) and lo = 255, ORed to -1.
     */
    public static short[] bytesToShorts(byte[] byteArray) {
        short[] shorts = new short[byteArray.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            int lo = byteArray[i * 2] & 0xFF;
            int hi = byteArray[(i * 2) + 1] << 8;
            shorts[i] = (short) (hi | lo);
        }
        return shorts;
    }

    /**
     * Inverse of bytesToShorts, low byte first: -1 becomes {0xFF, 0xFF} and 4660 becomes {0x34,
     * 0x12}.
     */
    public static byte[] shortsToBytes(short[] shortArray) {
        byte[] bytes = new byte[shortArray.length * 2];
        for (int n = 0; n < shortArray.length; n++) {
            int i = shortArray[n];
            int index = n * 2;
            bytes[index] = (byte) (i & 255);
            bytes[index + 1] = (byte) ((i >> 8) & 255);
        }
        return bytes;
    }

    /**
     * Calling again after success does nothing and returns true. Oboe is tried first only when
     * both the instance flag and the global flag allow it. AudioRecord and AudioTrack are built in
     * every case, and initialized becomes true only if both succeed.
     */
    public final boolean init() {
        if (this.initialized) {
            Log.w(TAG, "Already initialized, skipping re-init");
            return true;
        }
        if (this.oboeEnabled && FeatureFlags.OBOE_ENABLED.booleanValue()) {
            try {
                OboeAudioEngine engine = new OboeAudioEngine(this);
                if (engine.create()) {
                    if (this.oboeEngine != null) {
                        this.oboeEngine.destroy();
                    }
                    this.oboeEngine = engine;
                    Object systemService = this.context.getSystemService(Context.AUDIO_SERVICE);
                    this.audioManager = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
                    Log.i(TAG, "Oboe engine created (input stream opened per-PTT)");
                    Log.i(TAG, "Oboe engine ready (input stream opened per-PTT)");
                } else {
                    Log.w(TAG, "Oboe create() failed");
                    Log.w(TAG, "Oboe init failed -> fallback to AudioRecord/AudioTrack");
                    this.oboeEnabled = false;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Oboe init exception, fallback", e);
                Log.w(TAG, "Oboe init failed -> fallback to AudioRecord/AudioTrack");
                this.oboeEnabled = false;
            }
        }
        // Short-circuit: when the recorder fails the player is never built. initRecorder runs
        // before the AEC backend is chosen below, so it sees whatever aecProcessor held before
        // this call (SystemAecProcessor on a first call).
        boolean success = initRecorder() && initPlayer();
        if (success) {
            AecProcessor selected = (this.useWebRtcAec && (WebRtcApmProcessor.INSTANCE.isAvailable())) ? WebRtcApmProcessor.INSTANCE : SystemAecProcessor.INSTANCE;
            this.aecProcessor = selected;
            if (selected == WebRtcApmProcessor.INSTANCE) {
                // The APM gets SAMPLE_RATE and 160, the same frame length that the FEC decode and
                // concealment use.
                WebRtcApmProcessor.INSTANCE.init(SAMPLE_RATE, 160, 1);
            }
            Log.i(TAG, "AEC backend selected: " + this.aecProcessor.getName() + " (useWebRtcAec=" + this.useWebRtcAec + ')');
            // Software AGC is switched on only when neither the APM nor a system AGC will level
            // the uplink; this relies on initRecorder having set systemAgcEnabled just before.
            if (this.aecProcessor == SystemAecProcessor.INSTANCE && !this.systemAgcEnabled) {
                this.softwareAgcActive = true;
                Log.i(TAG, "Upstream software AGC fallback ENABLED (no APM, no system AGC)");
            }
            this.initialized = true;
        }
        return success;
    }

    public final boolean initRecorder() {
        // getMinBufferSize returns -2 (ERROR_BAD_VALUE) or -1 (ERROR) when the format is not
        // supported.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
            Log.e(TAG, "Failed to get min buffer size for recording");
            return false;
        }
        // Four times the minimum, but at least 3200 bytes, which is 100 ms at 32000 bytes per
        // second. Example: a minimum of 1280 gives 5120; a minimum of 640 gives 3200.
        int bufferSize = Math.max(minBufferSize * 4, 3200);
        // A recorder left by an earlier init whose player failed is released before it is replaced.
        if (this.audioRecord != null) {
            this.audioRecord.release();
        }
        // VOICE_COMMUNICATION is tried first; a null or uninitialized result is released and the
        // same buffer is retried with the plain MIC source.
        this.audioRecord = createRecord(bufferSize, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        if (this.audioRecord == null || this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                AudioRecord record = this.audioRecord;
                if (record != null) {
                    record.release();
                }
            } catch (Throwable t) {
            }
            Log.w(TAG, "VOICE_COMMUNICATION source not initialized, fallback to MIC");
            this.audioRecord = createRecord(bufferSize, MediaRecorder.AudioSource.MIC);
        }
        AudioRecord built = this.audioRecord;
        if (built == null || built.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized (both sources failed) — 检查麦克风权限/占用");
            return false;
        }
        AudioRecord mic = this.audioRecord;
        int sessionId = mic != null ? mic.getAudioSessionId() : 0;
        // With the APM chosen, the platform effects are skipped, so echoCanceler, noiseSuppressor
        // and agc stay null and systemAgcEnabled stays false.
        if (this.aecProcessor == WebRtcApmProcessor.INSTANCE) {
            Log.i(TAG, "WebRTC APM active — skip system AcousticEchoCanceler/NoiseSuppressor/AGC (APM handles them)");
        } else {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler canceler = AcousticEchoCanceler.create(sessionId);
                if (canceler != null) {
                    canceler.setEnabled(true);
                }
                // Stored even when create returned null, and release checks for null before
                // releasing. The one of an earlier recorder (a reconnect) is released first.
                if (this.echoCanceler != null) {
                    this.echoCanceler.release();
                }
                this.echoCanceler = canceler;
                Log.i(TAG, "Echo canceler enabled");
            } else {
                Log.w(TAG, "AcousticEchoCanceler not available on this device");
            }
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor suppressor = NoiseSuppressor.create(sessionId);
                if (suppressor != null) {
                    suppressor.setEnabled(true);
                }
                if (this.noiseSuppressor != null) {
                    this.noiseSuppressor.release();
                }
                this.noiseSuppressor = suppressor;
                Log.i(TAG, "Noise suppressor enabled");
            } else {
                Log.w(TAG, "NoiseSuppressor not available");
            }
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl gainControl = AutomaticGainControl.create(sessionId);
                if (gainControl != null) {
                    gainControl.setEnabled(true);
                }
                if (this.agc != null) {
                    this.agc.release();
                }
                this.agc = gainControl;
                // Set whenever the platform reports AGC available, whether or not create returned
                // an instance, which stops init from enabling software AGC.
                this.systemAgcEnabled = true;
                Log.i(TAG, "Automatic gain control enabled");
            } else {
                Log.w(TAG, "AutomaticGainControl not available —— 上行将依赖软件 AGC 兜底(v1.4.83)");
            }
        }
        return true;
    }

    public final boolean initPlayer() {
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR) {
            Log.e(TAG, "Failed to get min buffer size for playback");
            return false;
        }
        // Four times the minimum, but at least 6400 bytes, which is 200 ms of 16 kHz 16-bit mono.
        int bufferSize = Math.max(minBufferSize * 4, 6400);
        try {
            AudioTrack track = null;
            AudioRecord record = this.audioRecord;
            // in full duplex the track shares the recorder's session so the system AEC sees the far end
            int sessionId = this.fullDuplex && record != null
                    ? record.getAudioSessionId()
                    : 0;
            // A positive session exists only in full duplex with a recorder, and then the Builder
            // path sets voice-communication attributes; otherwise the legacy constructor plays on
            // STREAM_MUSIC with its own session.
            if (sessionId > 0) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setSessionId(sessionId)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                );
            }
            this.audioTrack = track;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create AudioTrack", e);
            return false;
        }
        if (this.audioTrack == null || this.audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack not initialized");
            if (this.audioTrack != null) {
                this.audioTrack.release();
            }
            this.audioTrack = null;
            return false;
        }
        // Fetched here as well as in init, so the routing methods have an AudioManager even when
        // Oboe was never created.
        Object systemService = this.context.getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
        return true;
    }

    /**
     * seq is the packet's sequence number and a negative seq means a local frame. A plain decode
     * is used for local frames, for the first packet, and for the next or any earlier sequence; a
     * gap uses FEC. Example: lastSeq 10 and seq 11 decode normally; seq 13 counts one loss, calls
     * decodeFec with 160 and falls back to decode if that returns null. Any exception gives null,
     * and the caller drops the frame.
     */
    public final byte[] decodeOpus(long seq, byte[] opusData) {
        byte[] result;
        try {
            if ((seq < 0 || this.lastSeq < 0) || seq <= 1 + this.lastSeq) {
                result = OpusCodec.INSTANCE.decode(this.opusDecoder, opusData);
            } else {
                Log.w(TAG, "Opus packet loss detected: lastSeq=" + this.lastSeq + ", got=" + seq + ", recovering via FEC (total=" + (++this.packetLossCount) + ')');
                result = OpusCodec.INSTANCE.decodeFec(this.opusDecoder, opusData, OpusCodec.FRAME_SIZE);
                if (result == null) {
                    result = OpusCodec.INSTANCE.decode(this.opusDecoder, opusData);
                }
            }
            // Every non-negative seq overwrites lastSeq, so a late packet with a lower number moves
            // it backwards.
            if (seq >= 0) {
                this.lastSeq = seq;
            }
            return result;
        } catch (Throwable e) {
            Log.e(TAG, "Opus decode failed (seq=" + seq + ", dataLen=" + opusData.length + "), skipping frame", e);
            return null;
        }
    }

    /**
     * Synchronized so that encoder handles and captureCodec change together. Choosing the current
     * codec does nothing; any real change first frees both Opus handles, so switching to PCM
     * leaves no native encoder.
     */
    public final synchronized void setCaptureCodec(AudioCodec codec) {
        if (codec == this.captureCodec) {
            return;
        }
        releaseOpus();
        this.captureCodec = codec;
        Log.i(TAG, "Audio codec set to: " + codec.getValue());
        if (codec == AudioCodec.OPUS && OpusCodec.INSTANCE.isAvailable()) {
            this.opusEncoder = OpusCodec.INSTANCE.createEncoder(this.bitrate);
            this.opusDecoder = OpusCodec.INSTANCE.createDecoder();
            // The new encoder was built with the current bitrate, so any deferred value is already
            // in effect.
            this.pendingBitrate = null;
            // AMR is built here ahead of time so that setUplinkCodec can switch to it later
            // without creating it then.
            if (this.amrCodec == null && AmrNbCodec.isAvailable()) {
                try {
                    this.amrCodec = new AmrCodec();
                } catch (Throwable e) {
                    Log.w(TAG, "AMR 预建失败", e);
                    this.amrCodec = null;
                }
            }
            Log.i(TAG, "Opus encoder/decoder initialized: bitrate=" + this.bitrate + "bps amrReady=" + (this.amrCodec != null));
        } else if (codec == AudioCodec.OPUS && !OpusCodec.INSTANCE.isAvailable()) {
            Log.w(TAG, "Opus not available, falling back to PCM");
            this.captureCodec = AudioCodec.PCM;
        }
    }

    /**
     * Zero handles are skipped and reset after freeing, so repeated calls are harmless; the two
     * synchronized callers hold the instance lock around it.
     */
    public final void releaseOpus() {
        if (this.opusEncoder != 0) {
            OpusCodec.INSTANCE.destroyEncoder(this.opusEncoder);
            this.opusEncoder = 0L;
        }
        if (this.opusDecoder != 0) {
            OpusCodec.INSTANCE.destroyDecoder(this.opusDecoder);
            this.opusDecoder = 0L;
        }
    }

    /**
     * Clamps to 6000..64000, then ignores changes under 2000 bps. Example: at 32000, a request of
     * 33500 is ignored, while 100000 clamps to 64000 and is accepted. bitrate changes at once, but
     * the encoder only gets it after PTT ends when recording is in progress.
     */
    public final synchronized void setBitrate(int requestedBps) {
        int safeBps = RangesKt.coerceIn(requestedBps, 6000, 64000);
        if (Math.abs(safeBps - this.bitrate) < 2000) {
            Log.d(TAG, "码率变化 <2kbps，迟滞忽略：" + this.bitrate + " → " + safeBps);
            return;
        }
        this.bitrate = safeBps;
        if (this.isRecording) {
            this.pendingBitrate = safeBps;
            Log.i(TAG, "PTT 讲话中，码率 " + safeBps + "bps 挂起，松话后应用");
        } else {
            applyBitrate(safeBps);
        }
    }

    /**
     * Takes effect only with the Opus capture codec and a live encoder; otherwise the value is
     * only logged and pendingBitrate stays as it was. pendingBitrate is cleared even when the
     * encoder rejects the value.
     */
    public final void applyBitrate(int bps) {
        if (this.captureCodec == AudioCodec.OPUS && this.opusEncoder != 0) {
            boolean ok = OpusCodec.INSTANCE.setEncoderBitrate(this.opusEncoder, bps);
            this.pendingBitrate = null;
            Log.i(TAG, ok
                    ? "Opus 码率已在线生效：" + bps + "bps"
                    : "Opus 码率设置失败（保持原码率）：" + bps + "bps");
        } else {
            Log.d(TAG, "非 Opus 模式或编码器未就绪，码率 " + bps + "bps 仅记录");
        }
    }

    /**
     * Applies remote audio settings. A playback gain outside 0.5..4.0 is ignored (5.0 keeps the
     * previous gain), elastic_alpha is only logged, and jitter_max_delay is clamped to 1..12, so
     * 20 becomes 12 and 0 becomes 1.
     */
    public final void setAudioConfig(
            float playback_gain,
            boolean downlink_agc,
            boolean elastic_enabled,
            float elastic_alpha,
            int jitter_max_delay) {
        if ((playback_gain >= 0.5f) && (playback_gain <= 4.0f)) {
            this.playbackGain = playback_gain;
            Log.i(TAG, "audio_config: playbackGain -> " + playback_gain + " (remote)");
        }
        this.downlinkAgcEnabled = downlink_agc;
        Log.i(TAG, "audio_config: downlinkAgc -> " + downlink_agc + " (remote)");
        this.concealer.active = elastic_enabled;
        Log.i(TAG, "audio_config: elasticEnabled=" + elastic_enabled + " elasticAlpha=" + elastic_alpha + " (remote)");
        JitterBuffer buffer = this.jitterBuffer;
        int maxDepth = RangesKt.coerceIn(jitter_max_delay, 1, 12);
        // The buffer lock keeps maxDepth and depth consistent for pullPlaybackFrame, which
        // reads them under the same lock. Example: depth 6 with a new maximum of 4 becomes
        // 4.
        synchronized (buffer.lock) {
            if (maxDepth != buffer.maxDepth) {
                buffer.maxDepth = maxDepth;
                // the start threshold may not exceed the new maximum depth
                if (buffer.depth > buffer.maxDepth) {
                    buffer.depth = buffer.maxDepth;
                }
            }
        }
        Log.i(TAG, "audio_config: jitterMaxDelay=" + jitter_max_delay + " (remote)");
    }

    /**
     * Synchronized, so sequence tracking, fingerprints and the decoder are only touched here one
     * call at a time. If playback is not running it is started lazily, and startPlayback resets
     * the sequence state and jitter buffer before this frame is stored, so the frame survives the
     * restart.
     */
    public final synchronized void enqueuePlayback(byte[] data, String codec, long seq, boolean isLocal) {
        byte[] samples;
        if (!this.isPlaying) {
            Log.w(TAG, "enqueuePlayback: 播放尚未就绪，惰性启动播放以保住本帧（codec=" + codec + " seq=" + seq + "）");
            // The player is rebuilt only when there is no AudioTrack and no running Oboe stream.
            if (this.audioTrack == null && (this.oboeEngine == null || !this.oboeEngine.isStarted())) {
                try {
                    if (initPlayer()) {
                        Log.i(TAG, "enqueuePlayback: 播放器已重建");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "enqueuePlayback: 重建播放器失败", e);
                }
            }
            startPlayback();
        }
        // Both duplicate guards apply only to remote frames; local frames are never checked or
        // remembered.
        if (!isLocal) {
            // Example: with lastPlayedSeq 9, seq 7 or 9 is dropped and seq 10 passes; a negative
            // seq skips this check.
            if ((seq >= 0) && (seq <= this.lastPlayedSeq)) {
                Log.w(TAG, "echo guard[seq]: drop dup seq=" + seq + " (played up to " + this.lastPlayedSeq + ", codec=" + codec + ')');
                return;
            }
            // fingerprint: length in the high word, content hash in the low word
            long fp = ((long) data.length << 32) ^ (Arrays.hashCode(data) & 4294967295L);
            if (this.recentFrames.contains(fp)) {
                Log.w(TAG, "echo guard[content]: drop dup frame seq=" + seq + " codec=" + codec + " size=" + data.length + " fp=" + fp);
                return;
            }
            // The fingerprint is recorded before decoding, so a frame that later fails to decode
            // still blocks its repeats.
            this.recentFrames.add(fp);
            while (this.recentFrames.size() > this.maxRecentFrames) {
                this.recentFrames.remove(CollectionsKt.first(this.recentFrames));
            }
        }
        // first byte tags the payload: 0 = Opus, 1 = AMR-NB, 2 = raw PCM
        Pair<Byte, byte[]> envelope = (data.length >= 1 && (data[0] == 0 || data[0] == 1 || data[0] == 2))
                ? new Pair<>(Byte.valueOf(data[0]), ArraysKt.copyOfRange(data, 1, data.length))
                : null;
        if (envelope != null) {
            byte type = envelope.getFirst();
            byte[] payload = envelope.getSecond();
            // A decoded AMR buffer is split into two halves stored under seq -1 (a 640-byte result
            // gives two 320-byte entries); lastPlayedSeq is not advanced for AMR.
            if (type == (byte) 1) {
                AmrCodec amr = this.amrCodec;
                byte[] decoded = amr != null ? amr.decode(payload) : null;
                if (decoded != null) {
                    int mid = decoded.length / 2;
                    this.jitterBuffer.put(-1L, ArraysKt.copyOfRange(decoded, 0, mid));
                    this.jitterBuffer.put(-1L, ArraysKt.copyOfRange(decoded, mid, decoded.length));
                } else {
                    Log.w(TAG, "AMR decode failed, drop frame seq=" + seq);
                }
            } else {
                if (type == (byte) 0) {
                    // Local frames pass -1, so they never move lastSeq or count as Opus loss.
                    byte[] opusPcm = decodeOpus(isLocal ? -1 : seq, payload);
                    if (opusPcm == null) {
                        return;
                    }
                    this.jitterBuffer.put(seq, opusPcm);
                    if (!isLocal && (seq >= 0)) {
                        this.lastPlayedSeq = seq;
                    }
                } else {
                    this.jitterBuffer.put(seq, payload);
                    if (!isLocal && seq >= 0) {
                        this.lastPlayedSeq = seq;
                    }
                }
            }
            return;
        }
        // Untagged data is decoded only for the codec name "opus" with a live decoder; anything
        // else is queued as raw PCM.
        if ("opus".equals(codec) && this.opusDecoder != 0) {
            samples = decodeOpus(isLocal ? -1 : seq, data);
            if (samples == null) {
                return;
            }
        } else {
            samples = data;
        }
        this.jitterBuffer.put(seq, samples);
        if (!isLocal && seq >= 0) {
            this.lastPlayedSeq = seq;
        }
    }

    /**
     * Restarts playback unless the flag and a live job agree that it is already running.
     */
    public final void ensurePlayback() {
        if (this.isPlaying) {
            Job job = this.playbackJob;
            if (job != null && job.isActive()) {
                return;
            }
        }
        boolean playing = this.isPlaying;
        Job activeJob = this.playbackJob;
        Log.w(TAG, "Playback job not active (isPlaying=" + playing + ", jobActive="
                + String.valueOf(activeJob != null ? Boolean.valueOf(activeJob.isActive()) : null) + "), restarting playback");
        startPlayback();
    }

    /**
     * Both flags true means playback already runs. Exactly one true is a mismatch: the old job is
     * cancelled and playback restarts. Every start drains the queue, resets sequence tracking and
     * the jitter buffer, and zeroes the concealer, so receivedFrames 0 blocks concealment until a
     * real frame arrives.
     */
    public final void startPlayback() {
        boolean jobActive;
        Job job = this.playbackJob;
        if (job != null) {
            jobActive = job.isActive();
        } else {
            jobActive = false;
        }
        if (this.isPlaying && jobActive) {
            Log.d(TAG, "startPlayback: 播放协程已在运行，跳过");
            return;
        }
        if (this.isPlaying || jobActive) {
            Log.w(TAG, "startPlayback: 检测到播放状态错乱(isPlaying=" + this.isPlaying + ",jobActive=" + jobActive + ")，强制重启");
            this.isPlaying = false;
            try {
                Job old = this.playbackJob;
                if (old != null) {
                    old.cancel(null);
                }
            } catch (Throwable t) {
            }
            this.playbackJob = null;
        }
        this.isPlaying = true;
        drainPlayQueue();
        // Set to -1 so that the first packet after a restart is taken neither as a loss by
        // decodeOpus nor as a duplicate by enqueuePlayback.
        this.lastSeq = -1L;
        this.lastPlayedSeq = -1L;
        this.jitterBuffer.reset();
        this.concealer.gain = 0.0f;
        this.concealer.concealCount = 0;
        this.concealer.receivedFrames = 0;
        if (this.audioTrack == null) {
            try {
                initPlayer();
            } catch (Throwable e) {
                Log.e(TAG, "startPlayback: initPlayer failed", e);
            }
        }
        // A failing play() is only logged; the route and the playback job are still set up.
        try {
            AudioTrack track = this.audioTrack;
            if (track != null) {
                track.play();
            }
        } catch (Throwable playEx) {
            Log.e(TAG, "AudioTrack play() failed", playEx);
        }
        Log.i(TAG, "Playback started (Oboe input-only, AudioTrack output)");
        if (this.fullDuplex) {
            applyFullDuplexRoute();
        } else {
            applySpeakerRoute();
        }
        this.downlinkLimiter.gain = 1.0d;
        // The playback job runs PlaybackLoop on the IO dispatcher; its handle is kept for
        // ensurePlayback and stopPlayback.
        this.playbackJob = BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (loop, cont) -> new PlaybackLoop(loop, this).run(cont));
    }

    /**
     * A repeated call while recording does nothing. If Oboe was created, its input stream opens
     * per PTT here; a non-zero start code destroys the engine and falls back to AudioRecord for
     * this and later presses.
     */
    public final void startRecording() {
        if (this.isRecording) {
            Log.w(TAG, "Already recording");
            return;
        }
        if (this.oboeEngine != null) {
            try {
                if (!this.oboeEngine.isStarted()) {
                    int code = this.oboeEngine.start();
                    if (code != 0) {
                        Log.w(TAG, "Oboe start() failed on PTT (code " + code + "), fallback to AudioRecord");
                        this.oboeEnabled = false;
                        if (this.oboeEngine != null) {
                            this.oboeEngine.destroy();
                        }
                        this.oboeEngine = null;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Oboe startRecording failed, fallback", e);
                this.oboeEnabled = false;
                if (this.oboeEngine != null) {
                    this.oboeEngine.destroy();
                }
                this.oboeEngine = null;
            }
        }
        // With a running Oboe stream, no RecordingLoop job is launched and recordJob stays null.
        if (this.oboeEngine != null && this.oboeEngine.isStarted()) {
            this.isRecording = true;
            Log.i(TAG, "Recording via Oboe (callback-driven, fresh stream)");
            return;
        }
        AudioRecord record = this.audioRecord;
        // Without a recorder the call only logs, and isRecording stays false.
        if (record == null) {
            Log.e(TAG, "startRecording: audioRecord is NULL! init() may have failed or release() was called. isInitialized=" + this.initialized);
            return;
        }
        this.isRecording = true;
        Log.i(TAG, "startRecording: audioRecord is not null, state=" + record.getState() + ", starting...");
        this.silenceCount = 0;
        this.speechSeen = false;
        this.recordJob = BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (loop, cont) -> new RecordingLoop(loop, this).run(cont));
    }

    /**
     * isRecording is cleared before anything else, then the recording job is cancelled and a
     * started Oboe stream is stopped.
     */
    public final void stopRecording() {
        this.isRecording = false;
        if (this.recordJob != null) {
            this.recordJob.cancel(null);
        }
        this.recordJob = null;
        if (this.oboeEngine != null && this.oboeEngine.isStarted()) {
            if (this.oboeEngine != null) {
                this.oboeEngine.stop();
            }
            Log.i(TAG, "Oboe input stream stopped (mic released)");
        }
        try {
            // A bitrate held back during PTT is applied here under the instance lock, after
            // isRecording is false, so setBitrate cannot defer it again while it is being applied.
            synchronized (this) {
                Integer pending = this.pendingBitrate;
                if (pending != null) {
                    int bps = pending.intValue();
                    if (!this.isRecording) {
                        applyBitrate(bps);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "applyPendingBitrate failed", t);
        }
    }

    /**
     * Stage order matters: AEC, then software AGC, then noise suppression, then VAD, tail mute,
     * soft clipping and encoding. The chunk is dropped only when recording has stopped while an
     * Oboe stream is still started.
     */
    public final void encodeChunk(byte[] pcm) {
        short[] shorts;
        double rms16;
        if (!isRecording && oboeEngine != null && oboeEngine.isStarted()) {
            return;
        }
        // The system processor works on the record session inside the platform, so its chunks pass
        // through unchanged; other backends process them here.
        byte[] processedPcm = aecProcessor == SystemAecProcessor.INSTANCE
                ? pcm
                : aecProcessor.process(pcm);
        // The software AGC and noise suppressor stages are skipped under the APM, and for odd byte
        // lengths, which cannot be split into whole samples.
        if (softwareAgcActive && aecProcessor != WebRtcApmProcessor.INSTANCE) {
            if (processedPcm.length % 2 == 0) {
                short[] input = bytesToShorts(processedPcm);
                processedPcm = shortsToBytes(softAgc.limit(input));
            }
        }
        if (noiseSuppressEnabled && aecProcessor != WebRtcApmProcessor.INSTANCE) {
            if ((processedPcm.length % 2) == 0) {
                short[] input = bytesToShorts(processedPcm);
                processedPcm = shortsToBytes(noiseSuppressorHelper.processPcmFrame(input));
            }
        }
        if (vadEnabled) {
            short[] input = bytesToShorts(processedPcm);
            boolean active;
            if (input.length == 0) {
                vad.speaking = false;
                active = false;
            } else {
                double energy = 0.0d;
                for (short s : input) {
                    double d = s;
                    energy += d * d;
                }
                // speech above the threshold re-arms the hangover, silence counts it down
                if (Math.sqrt(energy / input.length) >= vad.threshold) {
                    vad.hangoverLeft = vad.hangoverFrames;
                    vad.speaking = true;
                } else if (vad.hangoverLeft <= 0) {
                    vad.speaking = false;
                } else {
                    vad.hangoverLeft--;
                    vad.speaking = true;
                }
                active = vad.speaking;
            }
            // speechDetected only records the latest VAD result; in this class it is read only by
            // the periodic status log.
            if (active != speechDetected) {
                speechDetected = active;
            }
        }
        // This level is measured on the raw mic chunk, not the processed one, so AGC or noise
        // suppression do not change the mute decision.
        if (pcm.length >= 2) {
            shorts = bytesToShorts(pcm);
            double sum = 0.0d;
            for (short s : shorts) {
                double d = s * s;
                sum += d;
            }
            rms16 = Math.sqrt(sum / shorts.length);
        } else {
            rms16 = 0.0d;
        }
        double rms = rms16;
        // after speech, a long run of quiet mic frames mutes the uplink tail
        if (rms >= 200.0d) {
            silenceCount = 0;
            speechSeen = true;
        } else if (speechSeen) {
            int idle = silenceCount + 1;
            silenceCount = idle;
            if (idle >= 20) {
                processedPcm = new byte[processedPcm.length];
                Log.d(TAG, "tail-mute: micRms=" + ((int) rms) + " silence held " + idle + "f, zeroing uplink frame");
            }
        }
        byte[] outPcm = processedPcm;
        if (outPcm.length % 2 == 0) {
            // soft clipper: compress anything beyond full scale, then hard-limit to 16 bit
            short[] input = bytesToShorts(outPcm);
            int length = input.length;
            for (int i = 0; i < length; i++) {
                // Samples are scaled to ±1 full scale; only values beyond that go through the
                // curve, e.g. norm 2.0 becomes 1 + 1/3 ≈ 1.333, and the clamp then limits it to
                // 32767. The cast truncates toward zero.
                double raw = input[i];
                double norm = raw / 32767.0d;
                if (norm > 1.0d) {
                    norm = 1.0d + ((norm - 1.0d) / (1.0d + (2.0d * (norm - 1.0d))));
                } else if (norm < -1.0d) {
                    norm = (-1.0d) + (((-norm) - 1.0d) / (1.0d + (2.0d * ((-norm) - 1.0d))));
                }
                double scaled = norm * 32767.0d;
                double clamped = scaled > 32767.0d ? 32767.0d : scaled < -32768.0d ? -32768.0d : scaled;
                input[i] = (short) ((int) clamped);
            }
            outPcm = shortsToBytes(input);
        }
        AmrCodec amr;
        // ready is checked again inside the codec's lock, because setUplinkCodec flushes and
        // release frees the same object under that lock.
        if (uplinkCodec == AudioCodec.AMR_NB && (amr = amrCodec) != null && amr.ready) {
            byte[] full = null;
            synchronized (amr) {
                if (amr.ready) {
                    // 16 kHz -> 8 kHz by averaging sample pairs, collected into 320-byte AMR frames
                    byte[] n8k = new byte[outPcm.length / 2];
                    int outLen = n8k.length / 2;
                    for (int i = 0; i < outLen; i++) {
                        int idx = i * 2;
                        short a = AmrCodec.readShort(idx * 2, outPcm);
                        short b = AmrCodec.readShort((idx * 2) + 2, outPcm);
                        AmrCodec.writeShort(n8k, i * 2, (short) ((a + b) / 2));
                    }
                    System.arraycopy(n8k, 0, amr.pcmBuffer, amr.pcmBufferPos, n8k.length);
                    amr.pcmBufferPos = amr.pcmBufferPos + n8k.length;
                    if (amr.pcmBufferPos >= 320) {
                        byte[] frame8k = Arrays.copyOf(amr.pcmBuffer, 320);
                        amr.pcmBufferPos = 0;
                        full = amr.encode(frame8k);
                    }
                }
            }
            if (full != null) {
                Function1<? super byte[], Unit> sink = this.uplinkTransport;
                if (sink != null) {
                    byte[] packet = new byte[full.length + 1];
                    packet[0] = 1;
                    System.arraycopy(full, 0, packet, 1, full.length);
                    sink.invoke(packet);
                }
            }
        } else {
            // Raw PCM goes out tagged 2 when Opus is not the capture codec or has no encoder; an
            // Opus encode that returns null sends nothing for this chunk.
            if (this.captureCodec != AudioCodec.OPUS || this.opusEncoder == 0) {
                Function1<? super byte[], Unit> sink = this.uplinkTransport;
                if (sink != null) {
                    byte[] packet = new byte[outPcm.length + 1];
                    packet[0] = 2;
                    System.arraycopy(outPcm, 0, packet, 1, outPcm.length);
                    sink.invoke(packet);
                }
            } else {
                byte[] opusBytes = OpusCodec.INSTANCE.encode(this.opusEncoder, outPcm);
                if (opusBytes != null) {
                    Function1<? super byte[], Unit> sink = this.uplinkTransport;
                    if (sink != null) {
                        byte[] packet = new byte[opusBytes.length + 1];
                        packet[0] = 0;
                        System.arraycopy(opusBytes, 0, packet, 1, opusBytes.length);
                        sink.invoke(packet);
                    }
                }
            }
        }
        // The counter advances even when nothing was sent, for example with no uplinkTransport.
        if (frameCount % 50 == 0) {
            String rnnState = noiseSuppressEnabled
                    ? (NoiseSuppressorHelper.nativeLoaded
                            ? "on(native)"
                            : "on(passthrough)")
                    : "off";
            String agcState = softwareAgcActive ? "on" : "off";
            String vadState = speechDetected ? "speech" : "silence";
            Log.i(TAG, "Rec#" + frameCount + " codec=" + captureCodec + " opusPtr=" + opusEncoder + " agc=" + agcState + " rnn=" + rnnState + " vad=" + vadState);
        }
        frameCount++;
    }

    /**
     * Returns null for a non-positive size, and when there is no buffered audio and no concealment
     * to give. Reads from the jitter buffer hold its lock, the same lock setAudioConfig uses.
     */
    public final byte[] pullPlaybackFrame(int neededBytes) {
        byte[] result = null;
        if (neededBytes <= 0) {
            return null;
        }
        ChannelState concealer = this.concealer;
        JitterBuffer jitterBuffer = concealer.jitterBuffer;
        byte[] data = null;
        synchronized (jitterBuffer.lock) {
            if (!jitterBuffer.frames.isEmpty()) {
                // A negative playSeq means no play position yet; it starts at the lowest buffered
                // key.
                if (jitterBuffer.playSeq < 0) {
                    jitterBuffer.playSeq = jitterBuffer.frames.firstKey();
                }
                // Example: playSeq 10 and a highest key of 13 give 4 buffered frames, so playback
                // starts once depth is 4 or less. After that, playStarted lets every later
                // call drain, whatever the depth.
                int buffered = (int) ((jitterBuffer.frames.lastKey() - jitterBuffer.playSeq) + 1);
                // playback starts once enough frames are buffered and then keeps draining
                if (jitterBuffer.playStarted || buffered >= jitterBuffer.depth) {
                    jitterBuffer.playStarted = true;
                    byte[] pcm = new byte[neededBytes];
                    int off = 0;
                    while (off < neededBytes) {
                        // A short chunk leaves the rest silent rather than polling an empty
                        // buffer for it.
                        if (off > 0 && jitterBuffer.frames.isEmpty()) {
                            break;
                        }
                        byte[] chunk = jitterBuffer.poll();
                        int take = neededBytes - off;
                        // Bytes of a polled chunk beyond what is still needed are discarded, not
                        // kept for the next call.
                        int n = chunk.length <= take ? chunk.length : take;
                        System.arraycopy(chunk, 0, pcm, off, n);
                        off += n;
                    }
                    data = pcm;
                }
            } else {
                // An empty buffer only counts a starvation and leaves data null, so concealment
                // may run below.
                jitterBuffer.starvCount++;
            }
        }
        if (data != null) {
            // keep the tail of the frame as the template for loss concealment
            int got = data.length / 2;
            int count = got <= 160 ? got : 160;
            int offset = (data.length / 2) - count;
            for (int i = 0; i < count; i++) {
                int idx = (offset + i) * 2;
                int lo = data[idx] & 255;
                int hiRaw = data[idx + 1] & 255;
                int hi = hiRaw << 8;
                int raw16 = (short) (hi | lo);
                concealer.samples[i] = raw16 / 32768.0f;
            }
            concealer.gain = 0.0f;
            // receivedFrames counts real frames since the last reset; a non-zero value is what
            // allows concealment.
            concealer.receivedFrames = concealer.receivedFrames + 1;
            result = data;
        } else if (concealer.active && concealer.receivedFrames != 0) {
            // replay the last frame with decaying gain
            if (concealer.gain <= 0.0f) {
                concealer.gain = 1.0f;
            }
            float[] wave = new float[160];
            for (int k = 0; k < 160; k++) {
                wave[k] = concealer.samples[k] * concealer.gain;
            }
            concealer.gain = concealer.gain * 0.55f;
            if (concealer.gain < 0.04f) {
                concealer.gain = 0.0f;
                // faded out: no more concealment until the next real frame
                concealer.receivedFrames = 0;
            }
            concealer.concealCount = concealer.concealCount + 1;
            // Concealment always returns 320 bytes (160 samples), whatever neededBytes asked for.
            byte[] out = new byte[320];
            for (int k = 0; k < 160; k++) {
                float f = wave[k];
                if (f > 1.0f) {
                    f = 1.0f;
                } else if (f < -1.0f) {
                    f = -1.0f;
                }
                int s16 = (int) (32767.0f * f);
                out[k * 2] = (byte) (s16 & 255);
                out[(k * 2) + 1] = (byte) ((s16 >> 8) & 255);
            }
            result = out;
        }
        return result;
    }

    /**
     * Synchronized with setCaptureCodec and the rest of the codec state. AMR_NB is accepted only
     * when the codec exists and is ready, and the codec is flushed before the switch; every other
     * mode maps to OPUS.
     */
    public final synchronized void setUplinkCodec(AudioCodec mode) {
        String message;
        if (mode == this.uplinkCodec) {
            return;
        }
        if (mode == AudioCodec.AMR_NB) {
            AmrCodec amrCodec = this.amrCodec;
            if (amrCodec == null || !amrCodec.ready) {
                Log.w(TAG, "AMR 不可用（设备不支持或预建失败），保持当前模式=" + this.uplinkCodec);
                return;
            }
            amrCodec.flush();
            this.uplinkCodec = AudioCodec.AMR_NB;
            message = "★ 编解码切换 → AMR-NB 保底档（弱网触底）";
        } else {
            this.uplinkCodec = AudioCodec.OPUS;
            message = "编解码切换 → OPUS（恢复）";
        }
        Log.i(TAG, message);
    }

    /**
     * Each teardown step has its own catch, so one failure does not skip the rest. The Opus
     * handles, captureCodec and the Oboe engine stay untouched, and only the recorder and player
     * are rebuilt. initialized reflects the rebuild; on false the caller is expected to run init
     * again.
     */
    public final synchronized boolean resetForReconnect() {
        boolean ok;
        Log.w(TAG, "resetForReconnect: 重连后重置音频链路（保留 Opus 指针与播放队列）");
        try {
            stopRecording();
        } catch (Throwable t) {
            Log.e(TAG, "resetForReconnect: stopRecording failed", t);
        }
        try {
            stopPlayback();
        } catch (Throwable t) {
            Log.e(TAG, "resetForReconnect: stopPlayback failed", t);
        }
        try {
            clearPlayQueue();
        } catch (Throwable t) {
            Log.e(TAG, "resetForReconnect: clearPlayQueue failed", t);
        }
        this.lastSeq = -1L;
        this.lastPlayedSeq = -1L;
        try {
            AmrCodec amrCodec = this.amrCodec;
            if (amrCodec != null) {
                amrCodec.flush();
            }
        } catch (Throwable t) {
            Log.w(TAG, "resetForReconnect: amr reset failed", t);
        }
        try {
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord != null) {
                audioRecord.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "release old AudioRecord: " + t.getMessage());
        }
        this.audioRecord = null;
        try {
            AudioTrack audioTrack = this.audioTrack;
            if (audioTrack != null) {
                audioTrack.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "release old AudioTrack: " + t.getMessage());
        }
        this.audioTrack = null;
        try {
            ok = initRecorder() && initPlayer();
        } catch (Throwable t) {
            Log.e(TAG, "resetForReconnect: 重建录音/播放器失败", t);
            ok = false;
        }
        this.initialized = ok;
        this.isRecording = false;
        if (ok) {
            try {
                startPlayback();
            } catch (Throwable t) {
                Log.e(TAG, "resetForReconnect: startPlayback failed", t);
            }
            Log.i(TAG, "resetForReconnect: 音频链路已重建并恢复播放");
        } else {
            Log.e(TAG, "resetForReconnect: 重建失败，调用方需回退到常规 init() 重试");
        }
        return ok;
    }

    /**
     * Recording and playback stop first, so their jobs stop using the resources freed below. The
     * AMR codec is released under its own lock, the lock encodeChunk holds while encoding.
     */
    public final synchronized void release() {
        stopRecording();
        stopPlayback();
        applySpeakerRoute();
        releaseOpus();
        // With the handles gone, the codec goes back to PCM so that a later setCaptureCodec(OPUS)
        // builds them again.
        this.captureCodec = AudioCodec.PCM;
        try {
            AmrCodec amrCodec = this.amrCodec;
            if (amrCodec != null) {
                synchronized (amrCodec) {
                    amrCodec.release();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "release: amr release failed", t);
        }
        this.amrCodec = null;
        WebRtcApmProcessor.INSTANCE.release();
        if (this.echoCanceler != null) {
            this.echoCanceler.release();
        }
        this.echoCanceler = null;
        if (this.noiseSuppressor != null) {
            this.noiseSuppressor.release();
        }
        this.noiseSuppressor = null;
        if (this.agc != null) {
            this.agc.release();
        }
        this.agc = null;
        this.noiseSuppressorHelper.release();
        // Soft AGC and VAD state go back to their start values, so a later init does not inherit
        // old gain or hangover.
        this.softAgc.gain = 1.0d;
        this.vad.hangoverLeft = 0;
        this.vad.speaking = false;
        if (this.oboeEngine != null) {
            this.oboeEngine.destroy();
        }
        this.oboeEngine = null;
        if (this.audioRecord != null) {
            this.audioRecord.release();
        }
        this.audioRecord = null;
        if (this.audioTrack != null) {
            this.audioTrack.release();
        }
        this.audioTrack = null;
        this.initialized = false;
        this.isRecording = false;
        this.isPlaying = false;
        this.playQueue.cancel(null);
        Log.i(TAG, "AudioEngine released");
    }

    /**
     * Does nothing without an AudioManager. Each step has its own catch, so a failing mode change
     * does not skip the speaker or volume steps.
     */
    public final void applySpeakerRoute() {
        if (this.audioManager == null) {
            return;
        }
        try {
            if (this.audioManager.getMode() != AudioManager.MODE_NORMAL) {
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Throwable e) {
            Log.w(TAG, "setMode NORMAL failed", e);
        }
        try {
            this.audioManager.setSpeakerphoneOn(true);
        } catch (Throwable e2) {
            Log.w(TAG, "setSpeakerphoneOn failed", e2);
        }
        try {
            int max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The music stream is raised only when muted, to 70% of its maximum: max 15 gives 10,
            // and max 1 gives 0, which is raised to 1. Flag 0 asks for no volume UI.
            if (max > 0 && cur <= 0) {
                int target = (int) (max * 0.7f);
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target >= 1 ? target : 1, 0);
            }
        } catch (Throwable e3) {
            Log.w(TAG, "music volume adjust skipped", e3);
        }
        Log.i(TAG, "Route -> SPEAKER (PTT, mode=NORMAL, speakerphone=true)");
    }

    public final void applyFullDuplexRoute() {
        if (this.audioManager == null) {
            return;
        }
        try {
            if (this.audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Throwable e) {
            Log.w(TAG, "setMode IN_COMMUNICATION failed", e);
        }
        try {
            this.audioManager.setSpeakerphoneOn(true);
        } catch (Throwable e2) {
            Log.w(TAG, "setSpeakerphoneOn=true failed", e2);
        }
        try {
            int max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int cur = this.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // The voice-call stream is pushed to its maximum whenever it is lower; the music
            // stream is handled as in applySpeakerRoute.
            if (max > 0 && cur < max) {
                this.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
            }
        } catch (Throwable e3) {
            Log.w(TAG, "voice-call volume adjust skipped", e3);
        }
        try {
            int max2 = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur2 = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (max2 > 0 && cur2 <= 0) {
                int target = (int) (max2 * 0.7f);
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target >= 1 ? target : 1, 0);
            }
        } catch (Throwable e4) {
            Log.w(TAG, "music volume adjust skipped", e4);
        }
        Log.i(TAG, "Route -> FULLDUPLEX SPEAKER (mode=IN_COMMUNICATION, speakerphone=true, shared AEC session)");
    }

    /**
     * Only changes routing and the flag; the shared audio session takes effect the next time
     * initPlayer builds the track.
     */
    public final void setFullDuplexRoute(boolean enabled) {
        this.fullDuplex = enabled;
        if (enabled) {
            applyFullDuplexRoute();
        } else {
            applySpeakerRoute();
        }
        Log.i(TAG, "setFullDuplexRoute(" + enabled + ")");
    }

    /**
     * Clears the flag before cancelling, so startPlayback and ensurePlayback both see playback as
     * stopped.
     */
    public final void stopPlayback() {
        this.isPlaying = false;
        if (this.playbackJob != null) {
            this.playbackJob.cancel(null);
        }
        this.playbackJob = null;
        applySpeakerRoute();
    }

    /**
     * Resets the jitter buffer as well, so frames already decoded are discarded along with the
     * queue.
     */
    public final void clearPlayQueue() {
        this.jitterBuffer.reset();
        drainPlayQueue();
        Log.d(TAG, "Play queue cleared");
    }

    // takes elements from the play queue until its state check reports nothing left
    private void drainPlayQueue() {
        Channel<Object> queue = this.playQueue;
        queue.poll();
        while (!queue.isEmpty()) {
            queue.poll();
        }
    }
}
