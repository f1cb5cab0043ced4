/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: a screen of rows and the transcript rows scrolled off its top. Written from this app's calls. */
package com.termux.terminal;

import java.util.ArrayList;

/**
 * The rows of one screen and its transcript. Rows are addressed with 0 as the screen's top row and
 * negative numbers for the transcript: -1 is the row just above the screen.
 */
public final class TerminalBuffer {

    private final int mMaxTranscript;
    private final ArrayList<TerminalRow> mTranscript = new ArrayList<>();
    private TerminalRow[] mScreen;
    private int mColumns;
    /** Rows moved into the transcript since the emulator last took the count. */
    int mScrolled;

    TerminalBuffer(int columns, int rows, int maxTranscript) {
        mMaxTranscript = maxTranscript;
        mColumns = columns;
        mScreen = new TerminalRow[rows];
        for (int i = 0; i < rows; i++) {
            mScreen[i] = new TerminalRow(columns, TextStyle.NORMAL);
        }
    }

    public int getActiveTranscriptRows() { return mTranscript.size(); }

    public TerminalRow getRow(int row) {
        return row >= 0 ? mScreen[row] : mTranscript.get(mTranscript.size() + row);
    }

    /** Whether the text of {@code row} runs on into the row below. */
    public boolean getLineWrap(int row) { return getRow(row).mLineWrap; }

    /**
     * The text from column x1 of row y1 to column x2 of row y2, both ends included. Rows end in a
     * newline unless they wrap into the next, and lose their trailing blanks.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        StringBuilder text = new StringBuilder();
        for (int y = Math.max(y1, -mTranscript.size()); y <= Math.min(y2, mScreen.length - 1); y++) {
            TerminalRow row = getRow(y);
            int from = y == y1 ? Math.max(0, x1) : 0;
            int to = y == y2 ? Math.min(x2 + 1, row.length()) : row.length();
            int start = text.length();
            for (int x = from; x < to; x++) {
                if (row.mText[x] != TerminalRow.WIDE_TAIL) {
                    text.appendCodePoint(row.mText[x]);
                }
            }
            boolean runsOn = row.mLineWrap && to == row.length();
            if (!runsOn) {
                int end = text.length();
                while (end > start && text.charAt(end - 1) == ' ') {
                    end--;
                }
                text.setLength(end);
                if (y < y2) {
                    text.append('\n');
                }
            }
        }
        return text.toString();
    }

    /** Moves rows top+1 to bottom-1 up by one and blanks row bottom-1; the top row may go to the transcript. */
    void scrollUp(int top, int bottom, long style, boolean keep) {
        TerminalRow gone = mScreen[top];
        if (keep && top == 0 && mMaxTranscript > 0) {
            mTranscript.add(gone);
            if (mTranscript.size() > mMaxTranscript) {
                mTranscript.remove(0);
            }
            mScrolled++;
            gone = new TerminalRow(mColumns, style);
        }
        System.arraycopy(mScreen, top + 1, mScreen, top, bottom - top - 1);
        gone.clear(0, mColumns, style);
        mScreen[bottom - 1] = gone;
    }

    /** Moves rows top to bottom-2 down by one and blanks row top. */
    void scrollDown(int top, int bottom, long style) {
        TerminalRow gone = mScreen[bottom - 1];
        System.arraycopy(mScreen, top, mScreen, top + 1, bottom - top - 1);
        gone.clear(0, mColumns, style);
        mScreen[top] = gone;
    }

    void clearTranscript() { mTranscript.clear(); }

    /**
     * Gives the screen a new size and moves the cursor, {row, column}, with it. A new width with
     * {@code reflow} lays out each line again, see {@link #reflow}. Otherwise a shorter screen first
     * drops blank rows below the cursor, then moves its top rows into the transcript.
     */
    void resize(int columns, int rows, int[] cursor, boolean reflow) {
        if (reflow && columns != mColumns) {
            reflow(columns, rows, cursor);
            return;
        }
        int cursorRow = cursor[0];
        int bottom = mScreen.length;
        while (bottom > rows && bottom - 1 > cursorRow && mScreen[bottom - 1].isBlank()) {
            bottom--;
        }
        int off = Math.max(0, bottom - rows);
        for (int i = 0; i < off; i++) {
            if (mMaxTranscript > 0) {
                mTranscript.add(mScreen[i]);
                mScrolled++;
            }
        }
        while (mTranscript.size() > mMaxTranscript) {
            mTranscript.remove(0);
        }
        TerminalRow[] screen = new TerminalRow[rows];
        for (int i = 0; i < rows; i++) {
            int from = i + off;
            screen[i] = from < bottom ? mScreen[from].resized(columns, TextStyle.NORMAL)
                    : new TerminalRow(columns, TextStyle.NORMAL);
        }
        mScreen = screen;
        mColumns = columns;
        cursor[0] = Math.max(0, Math.min(rows - 1, cursorRow - off));
    }

    /**
     * Wraps each line, the rows that run on into the next, anew at {@code columns}, transcript and
     * screen alike, and keeps the cursor on its cell. A line that does not run on ends at its last
     * non-blank cell or at the cursor; blank rows below the cursor go. The new rows fill the screen
     * from its top and the ones that do not fit go to the transcript.
     */
    private void reflow(int columns, int rows, int[] cursor) {
        int last = mScreen.length - 1;
        while (last > cursor[0] && mScreen[last].isBlank()) {
            last--;
        }
        ArrayList<TerminalRow> lines = new ArrayList<>();
        TerminalRow line = null;
        boolean runsOn = false;
        int column = 0, cursorRow = 0, cursorColumn = 0;
        for (int y = -mTranscript.size(); y <= last; y++) {
            TerminalRow row = getRow(y);
            int end = row.length();
            // A wide character that did not fit at the end of a row left a blank there, no part of the text.
            if (row.mLineWrap && y < last && row.mText[end - 1] == ' '
                    && getRow(y + 1).mText[1] == TerminalRow.WIDE_TAIL) {
                end--;
            }
            while (!row.mLineWrap && end > (y == cursor[0] ? cursor[1] + 1 : 0) && row.mText[end - 1] == ' ') {
                end--;
            }
            if (!runsOn) {
                line = new TerminalRow(columns, TextStyle.NORMAL);
                lines.add(line);
                column = 0;
            }
            for (int x = 0; x < end; x++) {
                // A wide character does not split: like printing, it leaves the last column blank.
                boolean wide = x + 1 < row.length() && row.mText[x + 1] == TerminalRow.WIDE_TAIL;
                if (column == columns || wide && column == columns - 1) {
                    line.mLineWrap = true;
                    line = new TerminalRow(columns, TextStyle.NORMAL);
                    lines.add(line);
                    column = 0;
                }
                if (y == cursor[0] && x == cursor[1]) {
                    cursorRow = lines.size() - 1;
                    cursorColumn = column;
                }
                line.mText[column] = row.mText[x];
                line.mStyle[column++] = row.mStyle[x];
            }
            runsOn = row.mLineWrap;
        }
        int top = Math.max(0, lines.size() - rows);
        mTranscript.clear();
        mTranscript.addAll(lines.subList(Math.max(0, top - mMaxTranscript), top));
        mScreen = new TerminalRow[rows];
        for (int i = 0; i < rows; i++) {
            mScreen[i] = top + i < lines.size() ? lines.get(top + i) : new TerminalRow(columns, TextStyle.NORMAL);
        }
        mColumns = columns;
        cursor[0] = cursorRow - top;
        cursor[1] = cursorColumn;
    }

}
