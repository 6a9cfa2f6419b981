/*
 * Turns BLE GATT events from a connected PTT device into calls on the owning BluetoothPttManager.
 * A successful connection starts service discovery. Discovery enables PTT notifications and
 * requests a battery read (once the notification descriptor is written, as GATT runs one
 * operation at a time), and the resulting notifications and reads go to the manager's
 * onPttListener and batteryListener. A dropped connection closes and clears the manager's shared
 * gatt field and may schedule a reconnect job, counted in the manager's reconnectAttempts, which
 * is zeroed again on the next successful connection. All state lives in the manager; this class
 * keeps only the reference to it.
 */
package app.ptt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.service.BtPttKey;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlin.coroutines.EmptyCoroutineContext;

import java.util.UUID;

/**
 * 蓝牙 PTT 设备的 GATT 回调：处理连接状态、服务发现、PTT 特征值通知和电量读取。
 */
public final class PttGattCallback extends BluetoothGattCallback {
    /**
     * 所属的蓝牙 PTT 管理器
     */
    public final BluetoothPttManager manager;

    /**
     * Created by BluetoothPttManager, which passes itself so every callback can read and write its
     * public fields.
     */
    public PttGattCallback(BluetoothPttManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * PTT 特征值通知：首字节非 0 表示按下，0 表示松开。
     * @param gatt 蓝牙 GATT 客户端
     * @param characteristic 发生变化的特征值
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");

        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        // Notifications from any other characteristic are ignored, so only the characteristic set
        // up in onServicesDiscovered drives PTT events.
        if (Intrinsics.areEqual(uuid, BluetoothPttManager.pttCharacteristicUuid)) {
            Intrinsics.checkNotNull(data);
            // An empty payload produces no event. Only the first byte is read: 0x00 gives RELEASE,
            // while 0x01 and 0xFF both give PRESS.
            if (data.length != 0) {
                boolean pressed = data[0] != 0;
                Log.d("BtPttManager", "BLE PTT\u4e8b\u4ef6: pressed=" + pressed);
                Function1 listener = manager.onPttListener;
                // With no listener attached the event is dropped; nothing is queued for a listener
                // added later.
                if (listener != null) {
                    listener.invoke(pressed ? BtPttKey.PTT_DOWN : BtPttKey.PTT_UP);
                }
            }
        }
    }

    /**
     * 电量特征值读取完成：首字节为电量百分比。
     * @param gatt 蓝牙 GATT 客户端
     * @param characteristic 被读取的特征值
     * @param status 读取结果状态码
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");

        UUID uuid = characteristic.getUuid();
        if (Intrinsics.areEqual(uuid, BluetoothPttManager.batteryLevelUuid)) {
            byte[] data = characteristic.getValue();
            // A null or empty value is skipped, so no battery level is reported for that read.
            if (data != null && data.length != 0) {
                // Masking with 0xFF reads the byte as unsigned: 0x64 gives 100, and 0xC8 gives 200
                // rather than -56.
                int battery = data[0] & 0xFF;
                Log.d("BtPttManager", "\u84dd\u7259\u8bbe\u5907\u7535\u91cf: " + battery + "%");
                Function1 onBattery = manager.batteryListener;
                if (onBattery != null) {
                    onBattery.invoke(battery);
                }
            }
        }
    }

    /**
     * GATT 连接状态变化：连接后发现服务，异常断开时按次数上限安排重连。
     * @param gatt 连接状态改变的 GATT 实例
     * @param status 操作结果状态码
     * @param newState 新的连接状态，取值可为 BluetoothProfile.STATE_CONNECTED 或 BluetoothProfile.STATE_DISCONNECTED
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        // State 0 means disconnected. The manager's stored gatt is closed and cleared, not the
        // gatt argument, and moving to READY with a null name also clears deviceName.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.w("BtPttManager", "BLE GATT\u5df2\u65ad\u5f00 (status=" + status + ")");
            try {
                BluetoothGatt bluetoothGatt = manager.gatt;
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
            } catch (Exception e) {
            }
            manager.gatt = null;
            manager.setLinkState(BtPttState.READY, null);
            // A reconnect is tried only while the manager is running, has an address from connect,
            // and the drop carried a nonzero status. A status of 0 in the disconnected state ends
            // here with no retry.
            if (manager.running && manager.deviceAddress != null && status != BluetoothGatt.GATT_SUCCESS) {
                // The check comes before the increment, so counts 0 through 4 each schedule one
                // retry, numbered 1 to 5, and the sixth drop without a successful connection in
                // between stops.
                if (manager.reconnectAttempts >= 5) {
                    Log.w("BtPttManager",
                            "\u5df2\u8fbe\u6700\u5927\u91cd\u8fde\u6b21\u6570(5)\uff0c\u505c\u6b62\u91cd\u8fde");
                    return;
                }
                manager.reconnectAttempts = manager.reconnectAttempts + 1;
                Log.i("BtPttManager", "\u5b89\u6392\u7b2c" + manager.reconnectAttempts + "/5\u6b21\u91cd\u8fde\uff0c3000ms\u540e");
                // 取消尚未执行的重连任务，避免重复重连
                Job reconnectJob = manager.reconnectJob;
                if (reconnectJob != null) {
                    reconnectJob.cancel(null);
                }
                // The new job is stored in reconnectJob so that disconnect and stop can cancel it.
                manager.reconnectJob = BuildersKt.launch(manager.lifecycleOwner, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new ReconnectAction(manager).run(cont));
                return;
            }
            return;
        }
        // Any state other than 0 or 2 is ignored.
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        // The name stays Unknown only when reading it throws SecurityException.
        String name = "Unknown";
        try {
            name = gatt.getDevice().getName();
        } catch (SecurityException ignored) {
        }
        Log.i("BtPttManager", "BLE GATT\u5df2\u8fde\u63a5: " + name + " (status=" + status + ")");
        manager.deviceName = name;
        // Reaching the connected state zeroes the retry counter, so a later drop gets the full
        // five retries again.
        manager.reconnectAttempts = 0;
        try {
            // The state set by connect stays in place until onServicesDiscovered reports
            // CONNECTED. If this call throws, the failure is only logged.
            gatt.discoverServices();
        } catch (Exception e) {
            Log.e("BtPttManager", "discoverServices\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 服务发现完成：启用 PTT 特征值通知并读取电量。
     * @param gatt 蓝牙 GATT 客户端
     * @param status 服务发现操作的状态码，成功为 0
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");

        // A nonzero status still reports CONNECTED with the current name, so the link stays up
        // even though no notifications or battery read were set up.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("BtPttManager", "\u670d\u52a1\u53d1\u73b0\u5931\u8d25: status=" + status);
            manager.setLinkState(BtPttState.CONNECTED, manager.deviceName);
            return;
        }

        boolean configWriting = false;
        BluetoothGattService pttService = gatt.getService(BluetoothPttManager.pttServiceUuid);
        if (pttService != null) {
            BluetoothGattCharacteristic pttChar = pttService.getCharacteristic(BluetoothPttManager.pttCharacteristicUuid);
            if (pttChar != null) {
                try {
                    // Notification is enabled locally and ENABLE_NOTIFICATION_VALUE is also
                    // written to the client configuration descriptor. Without that descriptor
                    // write the device does not send notifications.
                    gatt.setCharacteristicNotification(pttChar, true);
                    BluetoothGattDescriptor clientConfig = pttChar.getDescriptor(BluetoothPttManager.clientConfigUuid);
                    if (clientConfig != null) {
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        configWriting = gatt.writeDescriptor(clientConfig);
                    }
                } catch (Exception e) {
                    Log.w("BtPttManager", "\u542f\u7528\u901a\u77e5\u5931\u8d25: " + e.getMessage());
                }
                Log.i("BtPttManager", "PTT\u7279\u5f81\u503c\u901a\u77e5\u5df2\u542f\u7528");
            }
        } else {
            // Without the PTT service the device stays connected, and only the battery lookup
            // below is attempted.
            Log.w("BtPttManager", "\u672a\u627e\u5230PTT Service\uff0c\u4f5c\u4e3a\u901a\u7528\u8bbe\u5907\u8fde\u63a5");
        }

        // While the descriptor write is pending the read would be refused; onDescriptorWrite
        // issues it then.
        BluetoothGattService battService = gatt.getService(BluetoothPttManager.batteryServiceUuid);
        if (battService != null && !configWriting) {
            BluetoothGattCharacteristic battChar = battService.getCharacteristic(BluetoothPttManager.batteryLevelUuid);
            if (battChar != null) {
                try {
                    // The value arrives later through onCharacteristicRead.
                    gatt.readCharacteristic(battChar);
                } catch (Exception e) {
                    Log.w("BtPttManager", "\u8bfb\u53d6\u7535\u91cf\u5931\u8d25: " + e.getMessage());
                }
            }
        }

        // CONNECTED is reported whether or not either service was found.
        manager.setLinkState(BtPttState.CONNECTED, manager.deviceName);
    }

    /**
     * 通知描述符写入完成：此时再读取电量。
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothGattService battService = gatt.getService(BluetoothPttManager.batteryServiceUuid);
        BluetoothGattCharacteristic battChar = battService != null
                ? battService.getCharacteristic(BluetoothPttManager.batteryLevelUuid) : null;
        if (battChar != null) {
            try {
                gatt.readCharacteristic(battChar);
            } catch (Exception e) {
                Log.w("BtPttManager", "\u8bfb\u53d6\u7535\u91cf\u5931\u8d25: " + e.getMessage());
            }
        }
    }
}
