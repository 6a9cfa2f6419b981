/*
 * Packs several PocService actions into one zero-argument callback selected by mode. invoke builds
 * values for two modes: mode 0 a WebRtcTransport on the application context and mode 2 the GPS
 * position. Every other mode runs handleAction and returns Unit. handleAction covers the
 * connection-lost reset, PTT toggle, SOS cancel, network-lost notice, registration, forced
 * reconnect and app restart, all working on state held by the service.
 */
package app.service.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import app.device.DeviceClient;

import app.audio.AudioEngine;

import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.Job;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import location.GpsTracker;

import net.fenvebex.app.PocService;
import net.fenvebex.app.R;
import net.fenvebex.app.audio.OpusCodec;
import net.fenvebex.app.model.ConnectionState;
import net.fenvebex.app.model.PttState;

import app.ptt.PttManager;
import app.ptt.ScreenOffPttManager;
import app.ptt.StoreForward;

import app.sos.SosManager;

import app.videocall.WebRtcTransport;

public final class PocServiceTask extends Lambda implements Function0 {
    public final PocService service;
    public final int mode;

    public PocServiceTask(PocService pocService, int mode) {
        super(0);
        this.mode = mode;
        this.service = pocService;
    }

    /**
     * Side-effect actions by mode; modes without a case, including 0 and 2 if called directly,
     * fall to the reset branch.
     */
    public final void handleAction() {
        switch (this.mode) {
            // Resets the service after the connection drops. Connection state, status text,
            // speaker and PTT state come first, then the PTT helpers, playback and quality
            // reporting, so the notification refreshed last shows the reset state.
            default: {
                PocService pocService = this.service;
                pocService._connectionState.setValue(ConnectionState.DISCONNECTED);
                String reconnecting = pocService.getString(R.string.sb_reconnecting);
                Intrinsics.checkNotNullExpressionValue(reconnecting, "getString(...)");
                pocService.setStatusText(reconnecting, "warning");
                pocService._activeSpeaker.setValue(null);
                pocService._pttState.setValue(PttState.IDLE);
                PttManager pttManager = pocService.pttManager;
                if (pttManager != null) {
                    pttManager.reset();
                }
                StoreForward storeAndForward = pocService.storeForward;
                if (storeAndForward != null) {
                    // Sequence -1 and zeroed counters return store-and-forward to its starting
                    // values.
                    storeAndForward.lastSeq.set(-1);
                    storeAndForward.sentCount.set(0);
                    storeAndForward.receivedFrames.set(0);
                }
                ScreenOffPttManager screenOffPtt = pocService.screenOffPtt;
                if (screenOffPtt != null) {
                    screenOffPtt.stop();
                }
                // Catching Throwable also catches the missing-audioEngine exception thrown inside
                // the try, so a playback failure is only logged and the reset still finishes.
                try {
                    AudioEngine audioEngine = pocService.audioEngine;
                    if (audioEngine != null) {
                        audioEngine.stopPlayback();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("audioEngine");
                        throw null;
                    }
                } catch (Throwable error) {
                    Log.e("PocService", "stopPlayback failed", error);
                }
                Job qualityJob = pocService.qualityReporterJob;
                if (qualityJob != null) {
                    qualityJob.cancel(null);
                }
                // Set after the steps above, so it is true once each of them has run or failed.
                pocService.audioResetPending = true;
                pocService.updateNotification();
                return;
            }
            case 1:
                this.service.togglePtt();
                return;
            case 3:
                // Cancels a running SOS with reason user_cancelled; with no SosManager this does
                // nothing.
                SosManager sosManager = this.service.sosManager;
                if (sosManager != null) {
                    sosManager.cancel("user_cancelled");
                    return;
                }
                return;
            case 4: {
                // Only updates the status text with the danger level; no reconnect is started from
                // this branch.
                Log.w("PocService", "默认网络断开，等待新网络就绪");
                PocService pocService = this.service;
                String statusText = pocService.getString(R.string.sb_network_lost);
                Intrinsics.checkNotNullExpressionValue(statusText, "getString(...)");
                pocService.setStatusText(statusText, "danger");
                return;
            }
            case 5: {
                PocService pocService = this.service;
                // Marks the connection CONNECTED before registering, so the notification refreshed
                // below already shows it.
                pocService._connectionState.setValue(ConnectionState.CONNECTED);
                String registering = pocService.getString(R.string.status_registering);
                Intrinsics.checkNotNullExpressionValue(registering, "getString(...)");
                pocService.setStatusText(registering, "info");
                pocService.updateNotification();
                // prefs is read three times, each guarded; if it is unset the call throws before
                // registering, after the status and notification have already changed.
                SharedPreferences sharedPreferences = pocService.prefs;
                if (sharedPreferences != null) {
                    // Missing keys fall back to the built-in defaults, and the null check keeps a
                    // default even when the stored value comes back null.
                    String deviceId = sharedPreferences.getString("device_id", "ANDROID-001");
                    if (deviceId == null) {
                        deviceId = "ANDROID-001";
                    }
                    SharedPreferences tokenPrefs = pocService.prefs;
                    if (tokenPrefs != null) {
                        String token = tokenPrefs.getString("token", "auto");
                        if (token == null) {
                            token = "auto";
                        }
                        SharedPreferences namePrefs = pocService.prefs;
                        if (namePrefs != null) {
                            namePrefs.getString("device_name", "Android Phone");
                            // Advertises opus only when OpusCodec reports it available, otherwise
                            // pcm.
                            String codec = OpusCodec.INSTANCE.isAvailable() ? "opus" : "pcm";
                            String version = "android-1.4.1";
                            // Any failure reading package info keeps the fixed fallback version
                            // string.
                            try {
                                PackageManager packageManager = pocService.getPackageManager();
                                String packageName = pocService.getPackageName();
                                // Example: versionName 2.0 gives android-2.0.
                                version = "android-" + packageManager.getPackageInfo(packageName, 0).versionName;
                            } catch (Exception ignored) {
                            }
                            DeviceClient deviceClient = pocService.deviceClient;
                            if (deviceClient != null) {
                                // Sends the device id, token, app version and codec chosen above.
                                deviceClient.register(deviceId, token, version, codec);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("deviceClient");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
            }
            case 6: {
                Log.w("PocService", "心跳 ACK 超时：触发自动重连（修复僵尸连接）");
                // Forces a reconnect through the device client; an unset client throws instead.
                DeviceClient deviceClient = this.service.deviceClient;
                if (deviceClient != null) {
                    deviceClient.reconnect();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("deviceClient");
                    throw null;
                }
            }
            case 7:
                this.service.restartApp();
                return;
        }
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                // The application context, not the service itself, is given to the transport.
                Context applicationContext = this.service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                return new WebRtcTransport(applicationContext);
            // Modes 1 and 3 to 7 and any unlisted mode go through handleAction and return Unit.
            case 1:
                handleAction();
                return unit;
            case 2:
                GpsTracker gpsTracker = this.service.gpsTracker;
                // Both coordinates must be present; a tracker that is absent or has only one value
                // yields null instead of a Pair.
                Double latitude = gpsTracker != null ? gpsTracker.latitude : null;
                Double longitude = gpsTracker != null ? gpsTracker.longitude : null;
                if (latitude == null || longitude == null) {
                    return null;
                }
                // Example: latitude 31.2 and longitude 121.5 give Pair(31.2, 121.5), latitude
                // first.
                return new Pair(latitude, longitude);
            case 3:
                handleAction();
                return unit;
            case 4:
                handleAction();
                return unit;
            case 5:
                handleAction();
                return unit;
            case 6:
                handleAction();
                return unit;
            case 7:
                handleAction();
                return unit;
            default:
                handleAction();
                return unit;
        }
    }
}
