package com.termux.view;

/** Fits a measured glyph size into a line of whole pixels. */
public final class GlyphFit {

    private GlyphFit() {}

    /** Differences up to this are treated as none. */
    private static final float SAME = 0.01f;

    /** Half the room left when the ink is smaller than the line, else zero. */
    public static float inset(float ink, int line) {
        float drop = line - ink;
        // Example: ink of 14.4 in a 16-pixel line gives an inset of 0.8.
        return drop > SAME ? drop / 2 : 0;
    }

    /** The scale that shrinks ink larger than the line to fit it, else one. */
    public static float scale(float ink, int line) {
        // Example: ink of 18 in a 16-pixel line gives about 0.889.
        return ink - line > SAME ? line / ink : 1;
    }

}
