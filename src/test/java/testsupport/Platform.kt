package testsupport

import android.content.Context
import android.content.SharedPreferences
import net.fenvebex.app.PocService
import net.fenvebex.app.model.ConnectionState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import stub.platform.PlatformServer
import java.net.ServerSocket
import java.util.Queue
import java.util.concurrent.TimeUnit

/** The platform stand-in started in-process on a free port, with poc_prefs' server_url pointing at it. */
class Platform {
    private val port = ServerSocket(0).use { it.localPort }
    val server: PlatformServer = PlatformServer(port).start()
    private val services = mutableListOf<ServiceController<PocService>>()

    init {
        prefs().edit().putString("server_url", "http://127.0.0.1:$port").apply()
    }

    /** Starts a PocService with the device id and token now in poc_prefs and waits until it is registered. */
    fun service(what: String = "registered"): PocService {
        val service = Robolectric.buildService(PocService::class.java).create().also { services += it }.get()
        until(what) { service.connectionState.value == ConnectionState.REGISTERED }
        return service
    }

    /** One device: its id and token in poc_prefs, its PocService registered with the platform. */
    fun device(id: String, token: String): PocService {
        signIn(id, token)
        return service("$id registered")
    }

    /** Destroys the services started here, then stops the stand-in. */
    fun stop() {
        services.forEach { it.destroy() }
        server.stop()
    }
}

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("poc_prefs", Context.MODE_PRIVATE)

/** Stores the device's id and token in poc_prefs (all services of a test share one process's preferences). */
fun signIn(id: String, token: String) = prefs().edit().putString("device_id", id).putString("token", token).apply()

/**
 * Waits up to 30 s for [cond] on Socket.IO threads, idling the main looper (by [advanceMs]) between looks: longer
 * than a Socket.IO connect attempt's 20 s timeout, so a connect that hangs is retried by the client within it.
 */
fun until(what: String, advanceMs: Long = 0, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        ShadowLooper.idleMainLooper(advanceMs, TimeUnit.MILLISECONDS)
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The microphone: every 10 ms read takes the next frame of [mic], or nothing when it is empty. */
fun micFrom(mic: Queue<ByteArray>) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(10)
        val f = mic.poll() ?: return 0
        System.arraycopy(f, 0, b, off, f.size)
        return f.size
    }
})
