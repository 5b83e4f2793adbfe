/*
 * Keeps bitmaps in a static map, with every access synchronized on the class.
 */
package net.prisario.engine.camera;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands bitmaps between screens by key, since a picture is too large for an intent.
 */
public class BitmapSaver {

    private static final Map<String, Bitmap> BITMAPS = new HashMap<>();

    /**
     * Replaces any bitmap under the same key. Entries are never removed, so the last picture stays
     * referenced.
     */
    public static synchronized void put(String key, Bitmap bitmap) {
        BITMAPS.put(key, bitmap);
    }

    public static synchronized Bitmap get(String key) {
        return BITMAPS.get(key);
    }
}
