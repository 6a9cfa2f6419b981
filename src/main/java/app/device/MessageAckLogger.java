/*
 * Logs the acknowledgement a Socket.IO server sends back for an emitted event, reading ok and
 * msgId from the first ack argument when it is a JSON object.
 */
package app.device;

import android.util.Log;

import io.socket.client.Ack;

import kotlin.collections.ArraysKt;
import org.json.JSONObject;

public final class MessageAckLogger implements Ack {
    /* 0 logs a text_message ack, any other value an offline_voice_send ack */
    public final int ackType;

    public MessageAckLogger(int ackType) {
        this.ackType = ackType;
    }

    @Override
    public final void call(Object[] ackArgs) {
        switch (this.ackType) {
            case 0: {
                // A null or empty argument array, or a first argument that is not a JSONObject,
                // leaves both values null, logging ok=null msgId=null.
                Object first = ackArgs != null ? ArraysKt.firstOrNull(ackArgs) : null;
                JSONObject jsonPayload = first instanceof JSONObject ? (JSONObject) first : null;
                // In a JSON payload, a missing ok key logs false and a missing msgId logs an empty
                // string.
                Boolean accepted = jsonPayload != null ? Boolean.valueOf(jsonPayload.optBoolean("ok", false)) : null;
                String ackedMsgId = jsonPayload != null ? jsonPayload.optString("msgId", "") : null;
                Log.i("DeviceClient", "text_message ack: ok=" + accepted + " msgId=" + ackedMsgId);
                return;
            }
            default: {
                Object first = ackArgs != null ? ArraysKt.firstOrNull(ackArgs) : null;
                JSONObject jsonPayload = first instanceof JSONObject ? (JSONObject) first : null;
                Boolean accepted = jsonPayload != null ? Boolean.valueOf(jsonPayload.optBoolean("ok", false)) : null;
                String ackedMsgId = jsonPayload != null ? jsonPayload.optString("msgId", "") : null;
                // Same extraction as case 0; only the log text differs, with no ok= label.
                Log.i("DeviceClient", "offline_voice_send ack: " + accepted + " msgId=" + ackedMsgId);
                return;
            }
        }
    }
}
