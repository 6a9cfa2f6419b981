/*
 * Runs a foreground service that bridges the microphone to a DeviceClient. A worker thread reads
 * audio frames, requests the floor when extPtt is set or a frame is loud, and sends frames while
 * the floor is held. onStartCommand starts and binds PocService through BridgeConnection.
 * startBridge returns early until deviceClient is set, so it only takes effect after that field is
 * filled. PTT_DOWN and PTT_UP broadcasts are delivered to PttBroadcastReceiver. stopBridge and
 * onDestroy both release the floor, the recorder and the Opus encoder.
 */
package net.fenvebex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.callbacks.BridgeConnection
import app.callbacks.PttBroadcastReceiver

import app.device.DeviceClient

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

import net.fenvebex.app.audio.OpusCodec

/**
 * 模拟电台网关后台服务。
 * 监听按键事件（外部 PTT）和本地 VAD 触发，把语音帧送到平台。
 */
class GatewayService : Service() {

    @JvmField var pocService: PocService? = null
    @JvmField var deviceClient: DeviceClient? = null
    private val conn = BridgeConnection(this)

    private var bridgeThread: Thread? = null
    private var audioRecord: AudioRecord? = null
    private var running = false

    // Opus 编码相关
    private var opusEncoderPtr: Long = 0
    private var useOpus = false

    private val pttReceiver = PttBroadcastReceiver(this)
    @Volatile private var vadActive = false
    @JvmField @Volatile var extPtt = false
    @Volatile private var floorHeld = false
    /**
     * Time of the last frame counted as speech; the hangover window is measured from it.
     */
    @JvmField var lastSpeechMs = 0L
    /** When the floor was taken; the PTT timeout is measured from it. */
    private var floorSinceMs = 0L
    /** Set when the timeout gave the floor back; it is asked for again only after the press ends. */
    private var timedOut = false

    companion object {
        private const val TAG = "GatewayService"
        private const val NOTIF_ID = 9001
        private const val CHANNEL_ID = "fenvebex_gateway"
        const val ACTION_PTT_DOWN = "net.fenvebex.app.GATEWAY_PTT_DOWN"
        const val ACTION_PTT_UP = "net.fenvebex.app.GATEWAY_PTT_UP"

        private const val SAMPLE_RATE = 16000
        /**
         * 320 bytes of 16-bit mono audio at 16 kHz is 160 samples, which is 10 ms per frame.
         */
        private const val FRAME_BYTES = 320
        /**
         * Compared with the frame RMS in raw sample units, where a 16-bit sample reaches at most
         * 32767.
         */
        private const val VAD_THRESHOLD = 1200
        /**
         * Keeps the floor for 350 ms after the last speech frame, so short pauses between words do
         * not release it.
         */
        private const val HANGOVER_MS = 350
        private const val PTT_TIMEOUT_MS = 60_000
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()

        val filter = IntentFilter().apply {
            addAction(ACTION_PTT_DOWN)
            addAction(ACTION_PTT_UP)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pttReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(pttReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIF_ID, buildNotification())

        val pocIntent = Intent(this, PocService::class.java)
        // PocService is started as well as bound, so its life is not tied only to this binding.
        val startIntent = Intent(this, PocService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, startIntent)
        } else {
            startService(startIntent)
        }
        bindService(pocIntent, conn, Context.BIND_AUTO_CREATE)

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then restarts and rebinds PocService.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopBridge runs first, so the floor is released through deviceClient before the
        // connection is unbound.
        stopBridge()
        try {
            unregisterReceiver(pttReceiver)
        } catch (_: Exception) {}
        try {
            unbindService(conn)
        } catch (_: Exception) {}
        // 释放 Opus 编码器
        if (opusEncoderPtr != 0L) {
            OpusCodec.destroyEncoder(opusEncoderPtr)
            opusEncoderPtr = 0
        }
        audioRecord?.release()
        audioRecord = null
    }

    fun startBridge() {
        if (running) return
        if (deviceClient == null) {
            Log.w(TAG, "deviceClient 未就绪，延迟启动桥接")
            return
        }
        running = true

        // 初始化 Opus 编码器
        useOpus = OpusCodec.isAvailable()
        if (useOpus) {
            opusEncoderPtr = OpusCodec.createEncoder()
        }

        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Buffers at least four frames (1280 bytes), or more if the device minimum is larger.
        val bufSize = maxOf(minBuf, FRAME_BYTES * 4)
        try {
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            audioRecord?.startRecording()
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord 初始化失败", e)
            // Resetting running lets a later startBridge call try again; the recorder and encoder
            // made for this attempt are freed.
            running = false
            audioRecord?.release()
            audioRecord = null
            if (opusEncoderPtr != 0L) {
                OpusCodec.destroyEncoder(opusEncoderPtr)
                opusEncoderPtr = 0
            }
            return
        }

        val t = Thread({ runBridge() }, "GatewayBridge")
        bridgeThread = t
        t.start()
        Log.i(TAG, "网关桥接已启动 useOpus=${useOpus}")
    }

    fun stopBridge() {
        running = false
        bridgeThread?.interrupt()
        // The worker ends its pass before the recorder and the encoder it uses are freed below.
        bridgeThread?.join()
        bridgeThread = null
        if (floorHeld) {
            deviceClient?.releasePtt()
            floorHeld = false
        }
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        // 释放 Opus 编码器
        if (opusEncoderPtr != 0L) {
            OpusCodec.destroyEncoder(opusEncoderPtr)
            opusEncoderPtr = 0
        }
    }

    private fun runBridge() {
        val buffer = ByteArray(FRAME_BYTES)
        while (running) {
            // A null recorder moves straight to the next pass. Reads shorter than 320 bytes are
            // dropped rather than analysed.
            val read = audioRecord?.read(buffer, 0, FRAME_BYTES) ?: continue
            if (read != FRAME_BYTES) continue

            val level = rms(buffer)
            // Example: a frame with an RMS of 1500 counts as speech because 1500 > 1200. While
            // extPtt is true, any level counts.
            val vadNow = extPtt || level > VAD_THRESHOLD
            if (vadNow) lastSpeechMs = System.currentTimeMillis()
            vadActive = vadNow

            // Example: speech that ends at t=1000 ms keeps pressed true until t=1350 ms.
            val pressed = extPtt || vadNow || System.currentTimeMillis() - lastSpeechMs < HANGOVER_MS
            if (!pressed) timedOut = false
            if (pressed && !floorHeld && !timedOut) {
                // The floor is requested once per held period. floorHeld is set at once, and the
                // result of requestPtt is not checked.
                deviceClient?.requestPtt(0)
                floorHeld = true
                floorSinceMs = System.currentTimeMillis()
            }

            if (floorHeld) {
                // Sends raw PCM when Opus is unavailable or the encoder pointer is 0. A null
                // result from encode skips that frame.
                val payload = if (useOpus && opusEncoderPtr != 0L) {
                    OpusCodec.encode(opusEncoderPtr, buffer)
                } else {
                    buffer
                }
                if (payload != null) {
                    deviceClient?.sendVoiceData(payload)
                }
            }

            if (!pressed && floorHeld) {
                deviceClient?.releasePtt()
                floorHeld = false
            }

            if (floorHeld && System.currentTimeMillis() - floorSinceMs > PTT_TIMEOUT_MS) {
                deviceClient?.releasePtt()
                floorHeld = false
                timedOut = true
            }
        }
    }

    /**
     * Reads the frame as little-endian 16-bit samples and returns their root mean square. Example:
     * 160 samples that are all ±1000 give 1000.
     */
    private fun rms(frame: ByteArray): Int {
        val bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        val shorts: ShortBuffer = bb.asShortBuffer()
        var sum = 0.0
        while (shorts.hasRemaining()) {
            val v = shorts.get().toDouble()
            sum += v * v
        }
        return Math.sqrt(sum / (frame.size / 2)).toInt()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            // The channel is created only when getNotificationChannel returns null, so it is not
            // recreated on later onCreate calls.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, "TalkNet 网关", NotificationManager.IMPORTANCE_LOW)
                mgr.createNotificationChannel(ch)
            }
        }
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val openApp = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.setContentTitle("TalkNet 网关运行中")
        builder.setContentText("模拟电台已桥接至平台")
        builder.setSmallIcon(R.drawable.ic_mic_notif)
        builder.setContentIntent(openApp)
        builder.setOngoing(true)
        return builder.build()
    }
}
