/*
 * Coordinates three PTT input paths and one connection state machine. start registers a receiver
 * for the Zello down and up broadcasts, opens a MediaSession for media buttons, and listens for
 * the adapter turning on or off. connect opens a GATT link whose PttGattCallback sends key
 * presses, battery levels and reconnect scheduling back through the public fields here. Every
 * state change goes through setLinkState, which also manages deviceName and notifies stateListener.
 * The running flag gates the whole lifecycle: connect does nothing until start has run, and stop
 * undoes start, tears down the link and ends in DISABLED.
 */
package app.ptt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleCoroutineScope;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙 PTT 管理器。
 * 管理三种 PTT 触发方式：
 * 1. Zello 广播接收 — 通过 com.zello.ptt.down/up 广播触发
 * 2. 媒体会话按键 — 通过 MediaSession 接收蓝牙媒体按键
 * 3. BLE GATT 特征值通知 — 连接 BLE PTT 设备后接收按键通知
 *
 * 状态：DISABLED / READY / SCANNING / CONNECTING / CONNECTED
 */
public final class BluetoothPttManager {
    /**
     * PTT 服务 UUID（BLE GATT）
     */
    public static final UUID pttServiceUuid;
    /**
     * PTT 按键特征值 UUID
     */
    public static final UUID pttCharacteristicUuid;
    /**
     * 电池服务 UUID
     */
    public static final UUID batteryServiceUuid;
    /**
     * 电量特征值 UUID
     */
    public static final UUID batteryLevelUuid;
    /**
     * 客户端特征配置描述符 UUID
     */
    public static final UUID clientConfigUuid;
    public static final Set mediaKeyCodes;
    public static final Set playPauseKeyCodes;
    public Function1 onPttListener;
    public Function2 stateListener;
    public Function1 batteryListener;
    public final Context context;
    public final CoroutineScope lifecycleOwner;
    public final Handler mainHandler;
    /**
     * True between start and stop. Both connect and the reconnect path in PttGattCallback check
     * it.
     */
    public boolean running;
    public BluetoothLeScanner leScanner;
    public PttScanCallback scanCallback;
    /**
     * Holds the current link. Both disconnect and PttGattCallback close it and set it to null, so
     * null means no open link.
     */
    public BluetoothGatt gatt;
    public final PttGattCallback gattCallback;
    public MediaSession mediaSession;
    /**
     * At most one reconnect job is pending, because each new schedule cancels the previous one
     * first.
     */
    public Job reconnectJob;
    public PttBroadcastReceiver pttReceiver;
    public PttBroadcastReceiver stateReceiver;
    public DeviceProfile deviceProfile;
    /**
     * Set by connect once the device lookup succeeds and kept across drops, so a reconnect can
     * target the same device. setLinkState never clears it.
     */
    public String deviceAddress;
    /**
     * Cleared by setLinkState when the state returns to READY or DISABLED and no name is given.
     */
    public String deviceName;
    public BtPttState state;
    /**
     * Counts reconnects scheduled since the last successful connection or disconnect call.
     * PttGattCallback stops scheduling at 5.
     */
    public int reconnectAttempts;
    public final Lazy adapterProvider;

    static {
        // The battery service, battery level and client configuration UUIDs are the standard
        // Bluetooth assigned numbers in base UUID form. The first two are the PTT service and key
        // characteristic that PttGattCallback looks up.
        pttServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        pttCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        mediaKeyCodes = SetsKt.setOf(new Integer[]{KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2,
                KeyEvent.KEYCODE_BUTTON_3, KeyEvent.KEYCODE_BUTTON_4, KeyEvent.KEYCODE_BUTTON_5, KeyEvent.KEYCODE_BUTTON_6,
                KeyEvent.KEYCODE_BUTTON_7, KeyEvent.KEYCODE_BUTTON_8, KeyEvent.KEYCODE_BUTTON_9, KeyEvent.KEYCODE_BUTTON_10,
                KeyEvent.KEYCODE_BUTTON_11, KeyEvent.KEYCODE_BUTTON_12, KeyEvent.KEYCODE_BUTTON_13, KeyEvent.KEYCODE_BUTTON_14,
                KeyEvent.KEYCODE_BUTTON_15, KeyEvent.KEYCODE_BUTTON_16});
        playPauseKeyCodes = SetsKt.setOf(new Integer[]{KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE});
    }

    /**
     * @param context 用于访问系统服务的 Android 上下文
     * @param lifecycleOwner 执行重连任务的协程作用域
     */
    public BluetoothPttManager(Context context, LifecycleCoroutineScope lifecycleOwner) {

        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        // Bound to the main looper; stop removes every pending message on it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Starts as DISABLED; start then moves it to READY or leaves it DISABLED, depending on the
        // adapter.
        this.state = BtPttState.DISABLED;
        // Mask 7 makes findProfile read the manufacturer and model from Build itself and use an
        // empty firmware string. start later replaces this profile with one matched from explicit
        // arguments.
        this.deviceProfile = DeviceProfiles.findProfile(null, null, 7);
        // 延迟获取蓝牙适配器
        Function0 adapterFactory = () -> ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.adapterProvider = LazyKt.lazy(adapterFactory);
        // Created once and passed to every connectGatt call, so all links report to the same
        // callback.
        this.gattCallback = new PttGattCallback(this);
    }

    /**
     * 连接指定地址的 BLE PTT 设备
     * @param address 设备蓝牙地址
     */
    public final void connect(String address) {
        // Returns silently unless start has run and the adapter exists and is enabled. In that
        // case no state change is reported.
        if (this.running) {
            Lazy adapterProvider = this.adapterProvider;
            BluetoothAdapter adapter = (BluetoothAdapter) adapterProvider.getValue();
            if (adapter != null && adapter.isEnabled()) {
                // On API 31 and above, a nonzero result from the BLUETOOTH_CONNECT check stops the
                // call before any state change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    Log.w("BtPttManager", "No BLUETOOTH_CONNECT permission");
                    return;
                }
                BluetoothDevice remoteDevice;
                try {
                    // The adapter is fetched again here. A malformed address makes getRemoteDevice
                    // throw; that is logged and ends the call with deviceAddress unchanged.
                    BluetoothAdapter currentAdapter = (BluetoothAdapter) adapterProvider.getValue();
                    if (currentAdapter != null) {
                        remoteDevice = currentAdapter.getRemoteDevice(address);
                    } else {
                        remoteDevice = null;
                    }
                } catch (Exception e) {
                    Log.e("BtPttManager", "Invalid device address: ".concat(address));
                    return;
                }
                if (remoteDevice == null) {
                    return;
                }
                // The address is stored before connecting, so the reconnect path can reuse it even
                // if connectGatt fails below.
                this.deviceAddress = address;
                String name = null;
                try {
                    name = remoteDevice.getName();
                } catch (SecurityException e) {
                }
                // A null name, or one that could not be read for lack of permission, becomes BLE
                // Device.
                if (name == null) {
                    name = "BLE Device";
                }
                this.deviceName = name;
                // CONNECTING is published first. PttGattCallback later moves the state to
                // CONNECTED or READY.
                setLinkState(BtPttState.CONNECTING, name);
                // A link still open (another device, or a connect still in progress) is closed
                // before the new one takes its place.
                BluetoothGatt oldGatt = this.gatt;
                if (oldGatt != null) {
                    try {
                        oldGatt.disconnect();
                        oldGatt.close();
                    } catch (Exception e) {
                        Log.w("BtPttManager", "\u65ad\u5f00BLE\u5931\u8d25: " + e.getMessage());
                    }
                }
                try {
                    // autoConnect is false, so a direct connection attempt is made. Reconnects
                    // after a drop are handled by PttGattCallback instead.
                    this.gatt = remoteDevice.connectGatt(this.context, false, this.gattCallback);
                    Log.i("BtPttManager", "\u6b63\u5728\u8fde\u63a5BLE\u8bbe\u5907: " + this.deviceName + " (" + address + ")");
                } catch (SecurityException e) {
                    Log.e("BtPttManager", "No permission to connect GATT: " + e.getMessage());
                    setLinkState(BtPttState.READY, null);
                }
            }
        }
    }

    /**
     * 启动蓝牙 PTT 监听
     */
    public final void start() {
        // A second call while running returns at once and registers nothing.
        if (this.running) {
            return;
        }
        this.running = true;

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String product = Build.PRODUCT;

        // 按厂商和型号匹配机型配置
        this.deviceProfile = DeviceProfiles.findProfile(manufacturer, model, 4);
        // The built string, together with the matched profile's label, features and note, is only
        // logged.
        String fingerprint = "MF=" + manufacturer + " MODEL=" + model + " BRAND=" + brand + " PRODUCT=" + product;
        DeviceProfile deviceProfile = this.deviceProfile;
        String profileLabel = deviceProfile.label;

        String notePart;
        // The note part is added only when the profile has a non-empty note; otherwise the log
        // line ends with an empty string.
        if (deviceProfile.note.length() > 0) {
            notePart = "\u5907\u6ce8=" + this.deviceProfile.note;
        } else {
            notePart = "";
        }
        Log.i("BtPttManager", "OEM PTT \u6307\u7eb9: " + fingerprint + " \u2192 \u5339\u914d[" + profileLabel + "] \u534f\u8bae=" + deviceProfile.features + " " + notePart);

        // 1. 注册 Zello 广播接收器
        this.pttReceiver = new PttBroadcastReceiver(this, 1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zello.ptt.down");
        intentFilter.addAction("com.zello.ptt.up");
        PttBroadcastReceiver pttBroadcastReceiver = this.pttReceiver;
        // Failures inside registerReceiver are only logged, so start continues and pttReceiver
        // stays set even if registration failed.
        registerReceiver(pttBroadcastReceiver, intentFilter);
        Log.d("BtPttManager", "Zello PTT\u5e7f\u64ad\u63a5\u6536\u5668\u5df2\u6ce8\u518c");

        // 2. 创建 MediaSession 用于接收蓝牙媒体按键
        try {
            // A failure here is logged and leaves mediaSession null, while the broadcast and
            // adapter-state paths still work.
            MediaSession mediaSession = new MediaSession(context, "PoCRadioPTT");
            mediaSession.setActive(true);
            mediaSession.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
            // Media button callbacks go to PttMediaCallback, which receives this manager.
            mediaSession.setCallback(new PttMediaCallback(this));
            this.mediaSession = mediaSession;
            Log.d("BtPttManager",
                    "MediaSession\u5df2\u521b\u5efa\uff08\u5a92\u4f53\u6309\u952e\u76d1\u542c\u5c31\u7eea\uff09");
        } catch (Exception e) {
            Log.e("BtPttManager", "\u521b\u5efaMediaSession\u5931\u8d25: " + e.getMessage());
        }

        // 3. 注册蓝牙开关状态监听
        this.stateReceiver = new PttBroadcastReceiver(this, 0);
        registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        BluetoothAdapter adapter = (BluetoothAdapter) this.adapterProvider.getValue();
        // The initial state reflects the adapter at start time: READY only if it exists and is
        // enabled, otherwise DISABLED.
        setLinkState(adapter != null && adapter.isEnabled() ? BtPttState.READY : BtPttState.DISABLED, null);
        Log.i("BtPttManager", "BluetoothPttManager started \u2014 \u84dd\u7259PTT\u76d1\u542c\u5df2\u542f\u52a8");
    }

    /**
     * 停止蓝牙 PTT 监听，释放所有相关资源
     */
    public final void stop() {
        // Does nothing unless start has run. running is cleared first, so later checks see the
        // manager as stopped.
        if (!this.running) {
            return;
        }
        this.running = false;

        // Both receivers are unregistered and dropped, so the next start registers new ones.
        unregisterReceiver(this.pttReceiver);
        this.pttReceiver = null;
        unregisterReceiver(this.stateReceiver);
        this.stateReceiver = null;

        MediaSession session = this.mediaSession;
        if (session != null) {
            try {
                session.setActive(false);
                session.release();
            } catch (Exception e) {
                Log.w("BtPttManager", "Failed to release MediaSession: " + e.getMessage());
            }
        }
        this.mediaSession = null;

        // disconnect closes the link and cancels any pending reconnect. It may report READY, which
        // the final DISABLED below then overrides.
        disconnect();

        Job reconnectJob = this.reconnectJob;
        if (reconnectJob != null) {
            reconnectJob.cancel(null);
        }
        this.reconnectJob = null;
        // Passing null removes all pending callbacks and messages on mainHandler.
        this.mainHandler.removeCallbacksAndMessages(null);

        setLinkState(BtPttState.DISABLED, null);
        Log.i("BtPttManager", "BluetoothPttManager stopped");
    }

    /**
     * 注册广播接收器，Android 13 及以上走单独的注册方式。
     */
    public final void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // API 33 and above register with RECEIVER_EXPORTED (the Zello broadcasts come from another app), while earlier versions call
            // Context.registerReceiver directly. Any exception is logged and swallowed, so callers
            // get no sign of failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            Log.w("BtPttManager", "\u6ce8\u518cReceiver\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 注销广播接收器。receiver 为 null 时直接返回，注销失败时记录日志。
     */
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        // A null receiver is skipped. Exceptions from unregistering, such as for a receiver that
        // is not registered, are logged rather than thrown.
        if (receiver == null) {
            return;
        }
        try {
            this.context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w("BtPttManager", "\u6ce8\u9500Receiver\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 停止 BLE 扫描
     */
    public final void stopScan() {
        // The scanner is stopped only when a scan callback exists, but the callback reference is
        // cleared either way.
        PttScanCallback callback = this.scanCallback;
        if (callback != null) {
            try {
                BluetoothLeScanner scanner = this.leScanner;
                if (scanner != null) {
                    scanner.stopScan(callback);
                }
            } catch (Exception e) {
                Log.w("BtPttManager", "\u505c\u6b62\u626b\u63cf\u5931\u8d25: " + e.getMessage());
            }
        }
        this.scanCallback = null;
        // Only SCANNING falls back to READY, so calling this while CONNECTED or DISABLED leaves
        // the state unchanged.
        if (this.state == BtPttState.SCANNING) {
            setLinkState(BtPttState.READY, null);
        }
    }

    /**
     * 断开 BLE 连接并取消重连
     */
    public final void disconnect() {
        BluetoothGatt bleGatt = this.gatt;
        if (bleGatt != null) {
            try {
                // disconnect and close share one try block, so if disconnect throws, close is
                // skipped. The field is still cleared afterward.
                bleGatt.disconnect();
                bleGatt.close();
            } catch (Exception e) {
                Log.w("BtPttManager", "\u65ad\u5f00BLE\u5931\u8d25: " + e.getMessage());
            }
        }
        this.gatt = null;

        Job reconnectJob = this.reconnectJob;
        if (reconnectJob != null) {
            reconnectJob.cancel(null);
        }
        this.reconnectJob = null;
        // Resetting the counter gives the next connection a full set of five retries.
        this.reconnectAttempts = 0;
        // Only CONNECTED and CONNECTING fall back to READY; DISABLED and SCANNING are kept.
        if (this.state == BtPttState.CONNECTED || this.state == BtPttState.CONNECTING) {
            setLinkState(BtPttState.READY, null);
        }
    }

    /**
     * 设置蓝牙连接状态并通知状态监听器
     */
    public final void setLinkState(BtPttState newState, String deviceName) {
        // The state is stored before the name logic, so the READY/DISABLED test below sees the new
        // value.
        this.state = newState;
        // A null name keeps the previous name unless the new state is READY or DISABLED. For
        // example, CONNECTING with BLE Device followed by CONNECTED with null still reports BLE
        // Device, while READY with null reports null.
        if (deviceName == null) {
            BtPttState currentState = this.state;
            if (currentState == BtPttState.READY || currentState == BtPttState.DISABLED) {
                // 回到 READY 或 DISABLED 时清除设备名称
                this.deviceName = null;
            }
        } else {
            this.deviceName = deviceName;
        }
        String shownName = this.deviceName;
        if (shownName == null) { shownName = "\u65e0"; }
        Log.d("BtPttManager", "\u72b6\u6001\u53d8\u66f4: " + newState + " (\u8bbe\u5907: " + shownName + ")");
        Function2 listener = this.stateListener;
        if (listener != null) {
            // Listeners receive the new state and the name after this update, which may be null.
            listener.invoke(newState, this.deviceName);
        }
    }
}
