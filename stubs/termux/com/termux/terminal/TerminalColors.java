/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: one emulator's current colours. Written from this app's calls. */
package com.termux.terminal;

/** An emulator's colours, each slot taken from the shared scheme until reset again. */
public final class TerminalColors {

    /** The process-wide default colours every emulator starts from. */
    public static final TerminalColorScheme COLOR_SCHEME = new TerminalColorScheme();

    public final int[] mCurrentColors = new int[259];

    public TerminalColors() {
        for (int i = 0; i < mCurrentColors.length; i++) {
            reset(i);
        }
    }

    /** Takes slot {@code index} from the shared scheme again. */
    public void reset(int index) {
        mCurrentColors[index] = COLOR_SCHEME.mDefaultColors[index];
    }

}
