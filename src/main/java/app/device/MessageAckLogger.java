package app.device;

import android.util.Log;

import io.socket.client.Ack;

import kotlin.collections.ArraysKt;
import org.json.JSONObject;

/**
 * Log-only callback: the ack outcome is written under the DeviceClient tag and nothing else is
 * done with it.
 */
public final class MessageAckLogger implements Ack {
    /* 0 logs a text_message ack, any other value an offline_voice_send ack */
    public final int ackType;

    public MessageAckLogger(int ackType) {
        this.ackType = ackType;
    }

    @Override
    public final void call(Object[] objArr) {
        switch (this.ackType) {
            case 0: {
                Object unwrap = objArr != null ? ArraysKt.firstOrNull(objArr) : null;
                JSONObject jsonPayload = unwrap instanceof JSONObject ? (JSONObject) unwrap : null;
                // Without a JSON object payload (no args or another type), ok and msgId log as
                // null; a payload lacking the keys logs false and an empty msgId.
                Boolean bvalueOf = jsonPayload != null ? Boolean.valueOf(jsonPayload.optBoolean("ok", false)) : null;
                String stringOptString = jsonPayload != null ? jsonPayload.optString("msgId", "") : null;
                Log.i("DeviceClient", "text_message ack: ok=" + bvalueOf + " msgId=" + stringOptString);
                return;
            }
            default: {
                Object unwrap = objArr != null ? ArraysKt.firstOrNull(objArr) : null;
                JSONObject jsonPayload = unwrap instanceof JSONObject ? (JSONObject) unwrap : null;
                Boolean bvalueOf = jsonPayload != null ? Boolean.valueOf(jsonPayload.optBoolean("ok", false)) : null;
                String stringOptString = jsonPayload != null ? jsonPayload.optString("msgId", "") : null;
                Log.i("DeviceClient", "offline_voice_send ack: " + bvalueOf + " msgId=" + stringOptString);
                return;
            }
        }
    }
}
