package com.termux.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Whether a repainted screen is the old one with a band of rows moved by a
 * whole number of rows, and where that band is. */
public final class ScreenShift {

    private ScreenShift() {}

    /** Rows outside the band that may change for it to still count as a shift. */
    private static final int CHANGES_AROUND = 4;
    /** Rows of slack at each end of a band. */
    private static final int EDGE = 2;
    /** Non-blank rows that must change in place for a band to count. */
    private static final int TELLING_AT_LEAST = 3;

    /** A moved band: by how many rows, and its top and bottom rows. */
    public static final class Moved {

        public final int by, top, bottom;

        Moved(int by, int top, int bottom) {
            this.by = by;
            this.top = top;
            this.bottom = bottom;
        }

    }

    /** The one band moved by between 1 and {@code down} rows in its direction,
     * or {@code null} when none or more than one shift fits. */
    public static Moved moved(String[] before, String[] after, int down) {
        if (down == 0) {
            return null;
        }
        // Screens of different sizes, or with two rows or fewer, never count as shifted.
        if (before.length != after.length || before.length <= 2) {
            return null;
        }
        List<Moved> found = new ArrayList<>();
        // Each shift from 1 to |down| rows is tried in the sign of down; more than one fit is
        // ambiguous.
        for (int d = 1; d <= Math.abs(down); d++) {
            Moved m = band(before, after, down > 0 ? d : -d);
            if (m != null) {
                found.add(m);
            }
        }
        return found.size() == 1 ? found.get(0) : null;
    }

    /** Whether the rows between {@code upper} and {@code lower}, less two at
     * each end, are the same in both screens. */
    public static boolean standing(String[] before, String[] after, int upper, int lower) {
        // More than four rows are needed between upper and lower, since two are dropped at each
        // end.
        if (before.length != after.length || lower > after.length || lower - upper <= 4) {
            return false;
        }
        return Arrays.equals(Arrays.copyOfRange(before, upper + 2, lower - 2),
                Arrays.copyOfRange(after, upper + 2, lower - 2));
    }

    /** Whether {@code moved} matches the band from {@code top} to {@code bottom}
     * within EDGE rows at each end. */
    public static boolean ofBand(Moved moved, int top, int bottom) {
        return Math.abs(top - moved.top) <= EDGE && Math.abs(bottom - moved.bottom) <= EDGE;
    }

    private static Moved band(String[] before, String[] after, int by) {
        int n = after.length, bestStart = 0, bestEnd = 0, start = -1;
        /** The longest run of rows that equal the old rows shifted by {@code by}. */
        for (int i = 0; i <= n; i++) {
            boolean same = i < n && i - by >= 0 && i - by < n && after[i].equals(before[i - by]);
            if (same) {
                if (start < 0) {
                    start = i;
                }
                continue;
            }
            if (start >= 0) {
                if (i - start > bestEnd - bestStart) {
                    bestStart = start;
                    bestEnd = i;
                }
                start = -1;
            }
        }
        /** Only non-blank rows that changed in place show that the band moved. */
        int speaking = 0;
        for (int i = bestStart; i < bestEnd; i++) {
            // Blank rows, and rows unchanged in place, would match any shift, so they show
            // nothing.
            if (!after[i].trim().isEmpty() && !after[i].equals(before[i])) {
                speaking++;
            }
        }
        if (speaking < TELLING_AT_LEAST) {
            return null;
        }
        int top = bestStart, bottom = bestEnd;
        /** Widen the band over the rows newly moved into it. */
        for (int d = 0; d < Math.abs(by); d++) {
            // Rows just beyond the band on its incoming side that changed join the band, up to
            // |by| of them, stopping at the screen edge.
            int i = by > 0 ? bestStart - 1 - d : bestEnd + d;
            if (i < 0 || i >= n) {
                break;
            }
            if (!after[i].equals(before[i])) {
                if (by > 0) {
                    top = i;
                } else {
                    bottom = i + 1;
                }
            }
        }
        /** Rows outside the band that changed as well. */
        int immovable = 0;
        for (int i = 0; i < n; i++) {
            if ((i < top || i >= bottom) && !after[i].equals(before[i])) {
                immovable++;
            }
        }
        // More than four changed rows outside the band mean the screen changed by more than a
        // shift.
        if (immovable > CHANGES_AROUND) {
            return null;
        }
        return new Moved(by, top, bottom);
    }

}
