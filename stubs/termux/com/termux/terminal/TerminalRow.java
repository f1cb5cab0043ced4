/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: one row of cells. Written from this app's calls. */
package com.termux.terminal;

/** One row: a code point and a style per column, and whether the text runs on into the next row. */
public final class TerminalRow {

    /** The right half of a wide character is held as this code point. */
    public static final int WIDE_TAIL = 0;

    final int[] mText;
    final long[] mStyle;
    boolean mLineWrap;

    TerminalRow(int columns, long style) {
        mText = new int[columns];
        mStyle = new long[columns];
        clear(0, columns, style);
    }

    public int length() { return mText.length; }

    public int codePoint(int column) { return mText[column]; }

    public long style(int column) { return mStyle[column]; }

    public boolean isLineWrap() { return mLineWrap; }

    void clear(int from, int to, long style) {
        for (int i = Math.max(0, from); i < Math.min(to, mText.length); i++) {
            mText[i] = ' ';
            mStyle[i] = style;
        }
        if (to >= mText.length) {
            mLineWrap = false;
        }
    }

    boolean isBlank() {
        for (int c : mText) {
            if (c != ' ') {
                return false;
            }
        }
        return true;
    }

    /** This row cut or padded to {@code columns}. */
    TerminalRow resized(int columns, long style) {
        if (columns == mText.length) {
            return this;
        }
        TerminalRow row = new TerminalRow(columns, style);
        int n = Math.min(columns, mText.length);
        System.arraycopy(mText, 0, row.mText, 0, n);
        System.arraycopy(mStyle, 0, row.mStyle, 0, n);
        row.mLineWrap = mLineWrap && columns >= mText.length;
        return row;
    }

}
