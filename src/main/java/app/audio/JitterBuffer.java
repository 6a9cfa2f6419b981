/*
 * Buffers frames in arrival order and adapts a target playout depth from sequence continuity. put
 * files each frame under a running insert count, not under its sequence number. The sequence only
 * grows depth by 2 on a gap and shrinks it by 1 after 30 in-order frames. poll replays frames from
 * the oldest key upward and returns silenceFrame for holes.
 */
package app.audio;

import java.util.TreeMap;

public final class JitterBuffer {
    public final Object lock = new Object();

    public final int minDepth = 1;
    public int maxDepth = 3;
    public final TreeMap<Long, byte[]> frames = new TreeMap<>();
    public long playSeq = -1;
    public volatile int depth = minDepth;

    public long lastSeq = -1;
    public int stableCount;
    private static final int PROMOTE_THRESHOLD = 30;

    public long insertCount;

    public static final byte[] silenceFrame = new byte[320];
    public boolean starved;
    // Latched by the engine once playout has started, so later reads drain whatever the depth.
    public boolean playStarted;

    public volatile int starvCount;
    public volatile int upCount;
    public volatile int downCount;
    public volatile int maxDelay = minDepth;

    public final void put(long seq, byte[] pcm) {
        synchronized (lock) {
            final long ts = ++insertCount;
            frames.put(ts, pcm);

            // Caps storage at 300 frames by dropping the oldest keys first.
            while (frames.size() > 300) {
                frames.remove(frames.firstKey());
            }

            if (seq >= 0) {
                // The first sequence seen is its own expected value, so the first frame always
                // counts as in order. A negative seq skips adaptation entirely.
                final long expected = (lastSeq < 0) ? seq : lastSeq + 1;
                if (seq != expected) {
                    final int prev = depth;
                    // Example: lastSeq 10 and seq 12 expect 11, so depth goes from 1 to 3
                    // (capped by maxDepth), upCount and maxDelay update, and the stable run
                    // restarts.
                    depth = Math.min(maxDepth, depth + 2);
                    if (depth != prev) {
                        upCount++;
                    }
                    if (depth > maxDelay) {
                        maxDelay = depth;
                    }
                    stableCount = 0;
                } else {
                    stableCount++;
                    // After 30 consecutive in-order frames, depth drops one step, never below
                    // minDepth.
                    if (stableCount >= PROMOTE_THRESHOLD && depth > minDepth) {
                        depth--;
                        downCount++;
                        stableCount = 0;
                    }
                }
                lastSeq = seq;
            }
        }
    }

    public final void reset() {
        synchronized (lock) {
            frames.clear();
            insertCount = 0;
            // Insert keys restart at 1 after reset, and playSeq -1 makes poll resync to the first
            // stored key.
            playSeq = -1;
            starved = false;
            playStarted = false;
            depth = minDepth;
            stableCount = 0;
            lastSeq = -1;
            starvCount = 0;
            upCount = 0;
            downCount = 0;
            maxDelay = minDepth;
        }
    }

    public final String describe() {
        return "jb[starv=" + starvCount + " up=" + upCount + " down=" + downCount
                + " maxDelay=" + maxDelay + "f]";
    }

    public final byte[] poll() {
        synchronized (lock) {
            if (playSeq < 0) {
                if (frames.isEmpty()) {
                    return silenceFrame;
                }
                playSeq = frames.firstKey();
            }

            // A missing key (an underrun, or a frame dropped by the cap) yields one silence frame
            // and sets playSeq back to -1, so the next poll resyncs to the first stored key.
            final byte[] frame = frames.remove(playSeq);
            playSeq = frame != null ? playSeq + 1 : -1;
            return frame != null ? frame : silenceFrame;
        }
    }
}
