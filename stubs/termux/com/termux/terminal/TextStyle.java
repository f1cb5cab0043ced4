/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: how a cell's colours and effects are packed into one long. Written from this app's calls. */
package com.termux.terminal;

/** A cell style packed into a long: effects in bits 0-13, foreground in 14-38, background in 39-63. */
public final class TextStyle {

    private TextStyle() {}

    public static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4, BLINK = 8, INVERSE = 16, INVISIBLE = 32,
            STRIKETHROUGH = 64, DIM = 128;

    /** Colour slots past the 256 palette entries. */
    public static final int COLOR_FOREGROUND = 256, COLOR_BACKGROUND = 257, COLOR_CURSOR = 258;

    /** Set on a colour that is 24-bit RGB rather than a slot. */
    public static final int TRUECOLOR = 1 << 24;

    static final long NORMAL = encode(COLOR_FOREGROUND, COLOR_BACKGROUND, 0);

    static long encode(int foreground, int background, int effect) {
        return (effect & 0x3fffL) | ((foreground & 0x1ffffffL) << 14) | ((background & 0x1ffffffL) << 39);
    }

    public static int foreground(long style) { return (int) ((style >>> 14) & 0x1ffffff); }

    public static int background(long style) { return (int) ((style >>> 39) & 0x1ffffff); }

    public static int effect(long style) { return (int) (style & 0x3fff); }

    /** The colour as ARGB: a slot is read from the palette, 24-bit RGB is taken as it is. */
    public static int argb(int color, int[] palette) {
        return (color & TRUECOLOR) != 0 ? 0xff000000 | (color & 0xffffff) : palette[color];
    }

}
