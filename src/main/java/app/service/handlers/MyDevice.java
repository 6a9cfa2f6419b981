/*
 * Immutable record for one device: its id, token, server, display name, channel and online flag,
 * with equality over all six fields, a matching hash and a field-by-field string form.
 */
package app.service.handlers;

import kotlin.jvm.internal.Intrinsics;

public final class MyDevice {
    public final String channel;
    public final String deviceId;
    public final String deviceName;
    public final boolean online;
    public final String server;
    public final String token;

    /**
     * Parameter order differs from field order: deviceId, token, server, deviceName, channel, then
     * online.
     */
    public MyDevice(String deviceId, String token, String server, String deviceName, String channel, boolean online) {
        this.deviceId = deviceId;
        this.token = token;
        this.server = server;
        this.deviceName = deviceName;
        this.channel = channel;
        this.online = online;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MyDevice)) {
            return false;
        }
        MyDevice myDevice = (MyDevice) obj;
        if (!Intrinsics.areEqual(this.deviceId, myDevice.deviceId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.token, myDevice.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.server, myDevice.server)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.deviceName, myDevice.deviceName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channel, myDevice.channel)) {
            return false;
        }
        // The other five fields already matched, so the online flag alone decides the result.
        if (this.online == myDevice.online) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the strings in constructor order, each step times 31, then adds Boolean.hashCode
        // of online (1231 true, 1237 false). deviceId must be non-null or this throws; the rest
        // may be null and count as 0. Example: only deviceId set with hash d and online true gives
        // d × 28629151 + 1231.
        return Boolean.hashCode(this.online) + ((((((((this.deviceId.hashCode() * 31) + java.util.Objects.hashCode(this.token)) * 31) + java.util.Objects.hashCode(this.server)) * 31) + java.util.Objects.hashCode(this.deviceName)) * 31) + java.util.Objects.hashCode(this.channel)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MyDevice(deviceId=");
        sb.append(this.deviceId);
        sb.append(", token=");
        sb.append(this.token);
        sb.append(", server=");
        sb.append(this.server);
        sb.append(", deviceName=");
        sb.append(this.deviceName);
        sb.append(", channel=");
        sb.append(this.channel);
        sb.append(", online=");
        sb.append(this.online);
        sb.append(")");
        return sb.toString();
    }
}
