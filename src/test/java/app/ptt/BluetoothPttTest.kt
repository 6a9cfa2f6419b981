/*
 * Robolectric tests where one signed-in device on the test Platform takes and frees the floor of
 * group general from each key source: a BLE button's notify characteristic, a media button sent
 * through the session's callback stub, broadcast intents, and volume-up with the screen off. The
 * talk helper checks the server's floor holder and the service's PttState together after press and
 * after release. Other checks cover closing the old link on a new connect, holding the wake lock
 * while talking, and reconnecting the BLE link after an error.
 */
package app.ptt

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import net.fenvebex.app.PocService
import net.fenvebex.app.model.PttState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform
import testsupport.signIn
import testsupport.until
import java.util.concurrent.TimeUnit

/** Bluetooth and screen-off PTT of one device on the platform stand-in: each key source takes and releases the floor. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPttTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        platform = Platform()
        server.addDevice("DEV-A", "tok-a", "Unit A", "general")
        signIn("DEV-A", "tok-a")
        // Grants BLUETOOTH_CONNECT and enables the shadow adapter before any test touches
        // btPttManager.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        platform.stop()
    }

    private fun service() = platform.service()

    private fun talk(service: PocService, press: () -> Unit, release: () -> Unit) {
        press()
        // Both sides must agree: the server records DEV-A as holder and the local state is
        // GRANTED.
        until("floor taken") { server.floorHolder("general") == "DEV-A" && service.pttState.value == PttState.GRANTED }
        release()
        until("floor free") { server.floorHolder("general") == null && service.pttState.value == PttState.IDLE }
    }

    /** Connects the manager to a BLE button with the PTT service; returns its link and key characteristic. */
    private fun connectButton(service: PocService): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        val manager = service.btPttManager!!
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(ADDRESS)).setName("PTT-Button")
        manager.connect(ADDRESS)
        val gatt = manager.gatt!!
        // Builds the button's GATT layout, a PTT service with a notify characteristic that carries
        // the client config descriptor, and registers it so discovery finds it.
        val key = BluetoothGattCharacteristic(BluetoothPttManager.pttCharacteristicUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        key.addDescriptor(BluetoothGattDescriptor(BluetoothPttManager.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(BluetoothPttManager.pttServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(key) })
        // Raising the connection callback is what moves btPttState to CONNECTED, which is awaited
        // below.
        shadowOf(gatt).notifyConnection(ADDRESS)
        until("button connected") { service.btPttState.value == BtPttState.CONNECTED }
        assertEquals("PTT-Button", service.btDeviceName.value)
        return gatt to key
    }

    @Test
    fun bleButtonPressAndReleaseTakeAndFreeTheFloor() {
        val service = service()
        val (gatt, key) = connectButton(service)
        val callback = shadowOf(gatt).gattCallback
        talk(service,
            { key.value = byteArrayOf(1); callback.onCharacteristicChanged(gatt, key) },
            { key.value = byteArrayOf(0); callback.onCharacteristicChanged(gatt, key) })

        // connecting again (another button) closes the open link first
        service.btPttManager!!.connect("AA:BB:CC:DD:EE:02")
        assertTrue(shadowOf(gatt).isClosed)
        assertNotSame(gatt, service.btPttManager!!.gatt)
    }

    @Test
    fun mediaButtonAndZelloBroadcastTakeAndFreeTheFloor() {
        val service = service()
        // the media session service hands a media key to the session's callback stub
        val session = service.btPttManager!!.mediaSession!!
        // mCbStub is private, so it is read by reflection and its onMediaButtonFromController is
        // invoked with this process's package, pid and uid.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        val send = stub.javaClass.getMethod("onMediaButtonFromController",
            String::class.java, Int::class.java, Int::class.java, Intent::class.java)
        fun button(action: Int) = send.invoke(stub, app.packageName, Process.myPid(), Process.myUid(),
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_BUTTON_1)))
        talk(service, { button(KeyEvent.ACTION_DOWN) }, { button(KeyEvent.ACTION_UP) })

        // A second cycle driven only by sending the down and up broadcast intents.
        talk(service, { app.sendBroadcast(Intent("com.zello.ptt.down")) }, { app.sendBroadcast(Intent("com.zello.ptt.up")) })
    }

    @Test
    fun withTheScreenOffAVolumeKeyTogglesTheFloorAndTheWakeLockIsHeldWhileTalking() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Music volume starts at 5, so each volumeUp raises it to 6 and the final assert can show
        // it was set back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        server.addDevice("DEV-B", "tok-b", "Unit B", "general")
        val other = platform.device("DEV-B", "tok-b")
        signIn("DEV-A", "tok-a")
        val service = service()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        other.screenOffPtt!!.stop() // the other device's screen stays on
        val lock = service.screenOffPtt!!.wakeLock!!
        fun volumeUp() {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
            // current Android stores the music volume under a per-device key
            app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
            // Idling one second of looper time lets the settings observer see the change and act
            // on it.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        // With DEV-B holding the floor, the volume press below must be refused with DENIED and no
        // wake lock taken.
        other.pressPtt(0)
        until("the other device talks") { service.pttState.value == PttState.LISTENING }
        volumeUp()
        until("denied") { service.pttState.value == PttState.DENIED }
        ShadowLooper.idleMainLooper()
        assertFalse(lock.isHeld)
        other.releasePtt()
        until("floor free") { server.floorHolder("general") == null }
        volumeUp()
        until("talking with the lock held") { server.floorHolder("general") == "DEV-A" && lock.isHeld }
        volumeUp()
        until("idle with the lock let go") { server.floorHolder("general") == null && !lock.isHeld }
        // After the three presses the music volume is 5 again, so the key's changes were not left
        // in place.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun aLinkDroppedWithAnErrorIsReconnectedAfterThreeSeconds() {
        val service = service()
        val (gatt, _) = connectButton(service)
        val manager = service.btPttManager!!
        // A non-zero status with newState 0, BluetoothProfile.STATE_DISCONNECTED, is the error
        // drop: the state falls to READY and gatt is cleared.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(BtPttState.READY, service.btPttState.value)
        assertEquals(null, manager.gatt)

        // Advancing the looper three seconds runs the delayed reconnect: a new gatt, state
        // CONNECTING and one attempt counted.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(BtPttState.CONNECTING, service.btPttState.value)
        assertNotSame(gatt, manager.gatt)
        assertEquals(1, manager.reconnectAttempts)
    }

    companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
    }
}
