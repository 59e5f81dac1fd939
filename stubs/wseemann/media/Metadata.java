/*
 * Stand-in for FFmpegMediaPlayer's Metadata (see FFmpegMediaPlayer): the stream's values as raw
 * bytes, by key.
 */
package wseemann.media;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only StreamTitle, the one value this player keeps.
 */
public class Metadata {
    private final Map<String, byte[]> mValues = new HashMap<>();

    Metadata(byte[] streamTitle) {
        if (streamTitle != null)
            mValues.put("StreamTitle", streamTitle);
    }

    public boolean has(String key) {
        return mValues.containsKey(key);
    }

    public byte[] getValue(String key) {
        return mValues.get(key);
    }
}
