/*
 * STAND-IN part of the dispatch platform, for store-and-forward: not the real platform. Keeps each
 * channel's recent voice frames with the devices that heard them, so that a device that comes back gets what it
 * missed (late join) and a device that NACKs gets the frames it names again; a test can make one frame get lost on
 * its way to one device.
 */
package stub.platform;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

final class VoiceStore {
    /** One frame as the platform relayed it; data is the Base64 text the talking device sent. */
    static final class Frame {
        final String channel, speakerId, speakerName, codec, data;
        final long seq;
        final Set<String> heardBy = ConcurrentHashMap.newKeySet();

        Frame(String channel, long seq, String speakerId, String speakerName, String codec, String data) {
            this.channel = channel;
            this.seq = seq;
            this.speakerId = speakerId;
            this.speakerName = speakerName;
            this.codec = codec;
            this.data = data;
            heardBy.add(speakerId);
        }

        /** The frame as one segment of a stored (resent) voice message, its audio as Base64 text (see README: binary). */
        Map<String, Object> segment() {
            return Map.of("seq", seq, "codec", codec, "data", data);
        }
    }

    static final int KEPT = 50;
    private final Map<String, Deque<Frame>> recent = new ConcurrentHashMap<>();
    private final Set<String> lost = ConcurrentHashMap.newKeySet();

    Frame keep(Frame f) {
        Deque<Frame> q = recent.computeIfAbsent(f.channel, k -> new ConcurrentLinkedDeque<>());
        q.addLast(f);
        while (q.size() > KEPT) q.pollFirst();
        return f;
    }

    /** The channel's kept frames that the device has not heard, oldest first. */
    List<Frame> missed(String channel, String deviceId) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : recent.getOrDefault(channel, new ConcurrentLinkedDeque<>())) if (!f.heardBy.contains(deviceId)) out.add(f);
        return out;
    }

    List<Frame> find(String channel, List<?> seqs) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : recent.getOrDefault(channel, new ConcurrentLinkedDeque<>()))
            if (seqs.stream().anyMatch(s -> ((Number) s).longValue() == f.seq)) out.add(f);
        return out;
    }

    void lose(String deviceId, long seq) {
        lost.add(deviceId + ":" + seq);
    }

    boolean takeLost(String deviceId, long seq) {
        return lost.remove(deviceId + ":" + seq);
    }

    /** A stored voice message (voice_data with isStored and a data array) from one speaker. */
    static Map<String, Object> stored(String channel, String speakerId, String speakerName, String codec, String msgId,
                                      List<Map<String, Object>> segments) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("channel", channel);
        m.put("speakerId", speakerId);
        m.put("speakerName", speakerName);
        m.put("codec", codec);
        m.put("isStored", true);
        m.put("msgId", msgId);
        m.put("data", segments);
        return m;
    }
}
