/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: the stock colours. Written from this app's calls. */
package com.termux.terminal;

/** The default colours: 0-255 the palette, 256 foreground, 257 background, 258 cursor. */
public final class TerminalColorScheme {

    public final int[] mDefaultColors = new int[259];

    public TerminalColorScheme() {
        int[] basic = {0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
                0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff};
        for (int i = 0; i < 16; i++) {
            mDefaultColors[i] = 0xff000000 | basic[i];
        }
        // 16-231: a 6x6x6 cube; 232-255: a grey ramp.
        int[] level = {0, 0x5f, 0x87, 0xaf, 0xd7, 0xff};
        for (int i = 0; i < 216; i++) {
            mDefaultColors[16 + i] = 0xff000000 | level[i / 36] << 16 | level[i / 6 % 6] << 8 | level[i % 6];
        }
        for (int i = 0; i < 24; i++) {
            int v = 8 + 10 * i;
            mDefaultColors[232 + i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        mDefaultColors[TextStyle.COLOR_FOREGROUND] = 0xffffffff;
        mDefaultColors[TextStyle.COLOR_BACKGROUND] = 0xff000000;
        mDefaultColors[TextStyle.COLOR_CURSOR] = 0xffffffff;
    }

}
