/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: the VT100/xterm emulator. Written from this app's calls and from what a shell and the
 * demo core print, not from the library's source. */
package com.termux.terminal;

import java.nio.charset.StandardCharsets;

/**
 * Turns a program's output into a screen of styled cells: cursor moves, erase, insert and delete,
 * scroll region, SGR colours (16, 256 and 24-bit), the alternate screen, wrap, and the modes a
 * program sets for its input (application cursor keys, bracketed paste, focus and mouse reports).
 * Replies go back through the session's write.
 */
public final class TerminalEmulator {

    /**
     * Decodes output bytes as UTF-8 and feeds each code point through a small state machine
     * (ground, escape, CSI, OSC and string states) that edits whichever TerminalBuffer, main or
     * alternate, is current, at the cursor, in the current style. Replies, pasted text and mouse
     * reports go back out through the session's write.
     */
    public static final int MOUSE_LEFT_BUTTON = 0, MOUSE_WHEEL_UP = 64, MOUSE_WHEEL_DOWN = 65;

    private static final int GROUND = 0, ESCAPE = 1, CSI = 2, OSC = 3, STRING = 4, STRING_ESCAPE = 5,
            CHARSET = 6, SKIP_ONE = 7;

    /** DEC special graphics for 0x5f to 0x7e, as drawn with G0 or G1 set to '0'. */
    private static final String LINE_DRAWING =
            "\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c"
                    + "\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";

    public final TerminalColors mColors = new TerminalColors();
    public int mRows, mColumns;

    private final TerminalSession mSession;
    private final TerminalBuffer mMainBuffer, mAltBuffer;
    private TerminalBuffer mScreen;

    private int mCursorRow, mCursorCol;
    /** The cursor sits on the last column with a character written there: the next one wraps first. */
    private boolean mAboutToWrap;
    private int mFore = TextStyle.COLOR_FOREGROUND, mBack = TextStyle.COLOR_BACKGROUND, mEffect;
    private int mTopMargin, mBottomMargin;
    private boolean[] mTabStops;

    private boolean mAppCursorKeys, mOriginMode, mAutoWrap = true, mCursorVisible = true, mInsertMode,
            mBracketedPaste, mSgrMouse;
    /** 0, or the mouse mode asked for: 1000 clicks, 1002 drags, 1003 all motion. */
    private int mMouseTracking;
    private boolean mG0Lines, mG1Lines, mShifted;
    private final Saved mSavedMain = new Saved(), mSavedAlt = new Saved();

    private int mState = GROUND;
    private final int[] mArgs = new int[32];
    /** Whether each argument came after a colon rather than a semicolon. */
    private final boolean[] mColon = new boolean[32];
    private int mArgCount;
    private int mPrivate, mIntermediate, mCharsetSlot;
    private int mUtf8Left, mUtf8Point, mUtf8Least;

    private static final class Saved {
        int row, col, fore = TextStyle.COLOR_FOREGROUND, back = TextStyle.COLOR_BACKGROUND, effect;
        boolean origin, g0Lines, g1Lines;
    }

    TerminalEmulator(TerminalSession session, int columns, int rows, int transcriptRows) {
        mSession = session;
        mColumns = columns;
        mRows = rows;
        mMainBuffer = new TerminalBuffer(columns, rows, transcriptRows);
        mAltBuffer = new TerminalBuffer(columns, rows, 0);
        mScreen = mMainBuffer;
        mBottomMargin = rows;
        setTabStops();
    }

    public TerminalBuffer getScreen() { return mScreen; }

    public int getCursorRow() { return mCursorRow; }

    public int getCursorCol() { return mCursorCol; }

    public boolean isCursorVisible() { return mCursorVisible; }

    public boolean isCursorKeysApplicationMode() { return mAppCursorKeys; }

    public boolean isAlternateBufferActive() { return mScreen == mAltBuffer; }

    public boolean isMouseTrackingActive() { return mMouseTracking != 0; }

    /** Rows the main screen has moved into its transcript since the count was last cleared. */
    public int getScrollCounter() { return mMainBuffer.mScrolled; }

    public void clearScrollCounter() { mMainBuffer.mScrolled = 0; }

    /** Sends pasted text as typed, with newlines as Enter, bracketed when the program asked for that. */
    public void paste(String text) {
        // Unlike Termux, which first strips ESC and C1 control characters from pasted text, this
        // stub keeps them. It only turns CR LF and lone LF into CR.
        text = text.replace("\r\n", "\r").replace('\n', '\r');
        reply(mBracketedPaste ? "\033[200~" + text + "\033[201~" : text);
    }

    /** Reports a mouse button or wheel event at a 1-based column and row, in the form the program asked for. */
    public void sendMouseEvent(int button, int column, int row, boolean pressed) {
        if (mMouseTracking == 0) {
            return;
        }
        column = Math.max(1, Math.min(mColumns, column));
        row = Math.max(1, Math.min(mRows, row));
        if (mSgrMouse) {
            reply("\033[<" + button + ";" + column + ";" + row + (pressed ? "M" : "m"));
        } else if (column <= 223 && row <= 223) {
            int b = pressed || button >= MOUSE_WHEEL_UP ? button : 3;
            mSession.write(new byte[]{27, '[', 'M', (byte) (32 + b), (byte) (32 + column), (byte) (32 + row)});
        }
    }

    /** Gives the screens a new size; the scroll region becomes the whole screen. */
    void resize(int columns, int rows) {
        if (columns == mColumns && rows == mRows) {
            return;
        }
        // The main screen's lines wrap anew at a new width; the alternate one, redrawn by its program, is cut.
        int[] cursor = {mCursorRow, mCursorCol}, saved = {mSavedMain.row, mSavedMain.col};
        if (mScreen == mMainBuffer) {
            mMainBuffer.resize(columns, rows, cursor, true);
            mAltBuffer.resize(columns, rows, new int[2], false);
        } else {
            mMainBuffer.resize(columns, rows, saved, true);
            mAltBuffer.resize(columns, rows, cursor, false);
        }
        mCursorRow = cursor[0];
        mSavedMain.row = saved[0];
        mSavedMain.col = saved[1];
        mColumns = columns;
        mRows = rows;
        mTopMargin = 0;
        mBottomMargin = rows;
        mCursorCol = Math.min(cursor[1], columns - 1);
        mAboutToWrap = false;
        setTabStops();
    }

    /** Reads {@code length} bytes of output, UTF-8 characters split across calls included. */
    public void append(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xff;
            if (mUtf8Left > 0) {
                if ((b & 0xc0) == 0x80) {
                    mUtf8Point = mUtf8Point << 6 | b & 0x3f;
                    if (--mUtf8Left == 0) {
                        int c = mUtf8Point;
                        boolean bad = c < mUtf8Least || c > 0x10ffff || c >= 0xd800 && c <= 0xdfff;
                        process(bad ? 0xfffd : c);
                    }
                    continue;
                }
                mUtf8Left = 0;
                process(0xfffd);
            }
            if (b < 0x80) {
                process(b);
            } else if ((b & 0xe0) == 0xc0) {
                start(b & 0x1f, 1, 0x80);
            } else if ((b & 0xf0) == 0xe0) {
                start(b & 0x0f, 2, 0x800);
            } else if ((b & 0xf8) == 0xf0) {
                start(b & 0x07, 3, 0x10000);
            } else {
                process(0xfffd);
            }
        }
    }

    private void start(int bits, int left, int least) {
        mUtf8Point = bits;
        mUtf8Left = left;
        mUtf8Least = least;
    }

    private void process(int c) {
        // CAN and SUB cancel a sequence; ESC starts a new one anywhere but inside a string.
        if (c == 0x18 || c == 0x1a) {
            mState = GROUND;
            return;
        }
        switch (mState) {
            case GROUND:
                if (c == 27) {
                    mState = ESCAPE;
                } else if (c < 0x20 || c == 0x7f) {
                    control(c);
                } else {
                    print(c);
                }
                return;
            case ESCAPE:
                if (c < 0x20 && c != 27) {
                    control(c);
                } else {
                    escape(c);
                }
                return;
            case CSI:
                if (c == 27) {
                    mState = ESCAPE;
                } else if (c < 0x20) {
                    control(c);
                } else {
                    csiByte(c);
                }
                return;
            case OSC:
            case STRING:
                // Titles, colours and device strings are read and left unused.
                if (c == 7 && mState == OSC) {
                    // Unlike Termux, where OSC sequences can set the session title and colours,
                    // this stub reads every OSC and device string to its end and drops it.
                    mState = GROUND;
                } else if (c == 27) {
                    mState = STRING_ESCAPE;
                }
                return;
            case STRING_ESCAPE:
                mState = c == '\\' ? GROUND : STRING;
                return;
            case CHARSET:
                boolean lines = c == '0';
                if (mCharsetSlot == 0) {
                    mG0Lines = lines;
                } else {
                    mG1Lines = lines;
                }
                mState = GROUND;
                return;
            default:
                mState = GROUND;
        }
    }

    private void control(int c) {
        switch (c) {
            case 8:
                mCursorCol = Math.max(0, mCursorCol - 1);
                mAboutToWrap = false;
                break;
            case 9:
                tab(1);
                break;
            case 10:
            case 11:
            case 12:
                lineFeed();
                break;
            case 13:
                mCursorCol = 0;
                mAboutToWrap = false;
                break;
            case 14:
                mShifted = true;
                break;
            case 15:
                mShifted = false;
                break;
            // Unlike Termux, which hands BEL to the session's bell callback, this stub ignores it.
            default:
                // BEL and the other controls do nothing here.
        }
    }

    private void escape(int c) {
        mState = GROUND;
        switch (c) {
            case '[':
                mArgCount = 0;
                mArgs[0] = -1;
                mColon[0] = false;
                mPrivate = 0;
                mIntermediate = 0;
                mState = CSI;
                break;
            case ']':
                mState = OSC;
                break;
            case 'P':
            case 'X':
            case '^':
            case '_':
                mState = STRING;
                break;
            case '(':
            case ')':
                mCharsetSlot = c == '(' ? 0 : 1;
                mState = CHARSET;
                break;
            case '#':
            case ' ':
            case '%':
                mState = SKIP_ONE;
                break;
            case '7':
                save(mScreen == mMainBuffer ? mSavedMain : mSavedAlt);
                break;
            case '8':
                restore(mScreen == mMainBuffer ? mSavedMain : mSavedAlt);
                break;
            case 'D':
                lineFeed();
                break;
            case 'E':
                mCursorCol = 0;
                lineFeed();
                break;
            case 'M':
                reverseIndex();
                break;
            case 'H':
                mTabStops[mCursorCol] = true;
                break;
            case 'c':
                reset();
                break;
            default:
                // ESC = and ESC > (keypad modes) and ESC \ (a lone string end) change nothing here.
        }
    }

    private void csiByte(int c) {
        if (c >= '0' && c <= '9') {
            int arg = mArgs[mArgCount];
            mArgs[mArgCount] = Math.min(99999, (arg < 0 ? 0 : arg) * 10 + c - '0');
        } else if (c == ';' || c == ':') {
            if (mArgCount < mArgs.length - 1) {
                mArgCount++;
                mArgs[mArgCount] = -1;
                mColon[mArgCount] = c == ':';
            }
        } else if (c >= '<' && c <= '?') {
            mPrivate = c;
        } else if (c >= 0x20 && c <= 0x2f) {
            mIntermediate = c;
        } else if (c >= 0x40 && c <= 0x7e) {
            mArgCount++;
            mState = GROUND;
            csi(c);
        } else {
            mState = GROUND;
        }
    }

    /** Argument {@code i}, or {@code otherwise} when missing or zero. */
    private int arg(int i, int otherwise) {
        int a = i < mArgCount ? mArgs[i] : -1;
        return a <= 0 ? otherwise : a;
    }

    private void csi(int c) {
        // Private and intermediate forms other than these ask about or set what the screen does not hold.
        if (mIntermediate != 0 && c != 'p' || mPrivate != 0 && "hlcJK".indexOf(c) < 0) {
            return;
        }
        int n = arg(0, 1);
        switch (c) {
            case '@':
                insertCells(n);
                break;
            case 'A':
                moveTo(Math.max(mCursorRow >= mTopMargin ? mTopMargin : 0, mCursorRow - n), mCursorCol);
                break;
            case 'B':
                moveTo(Math.min(mCursorRow < mBottomMargin ? mBottomMargin - 1 : mRows - 1, mCursorRow + n), mCursorCol);
                break;
            case 'C':
            case 'a':
                moveTo(mCursorRow, mCursorCol + n);
                break;
            case 'D':
                moveTo(mCursorRow, mCursorCol - n);
                break;
            case 'E':
                moveTo(Math.min(mRows - 1, mCursorRow + n), 0);
                break;
            case 'F':
                moveTo(Math.max(0, mCursorRow - n), 0);
                break;
            case 'G':
            case '`':
                moveTo(mCursorRow, n - 1);
                break;
            case 'H':
            case 'f':
                moveTo((mOriginMode ? mTopMargin : 0) + arg(0, 1) - 1, arg(1, 1) - 1);
                break;
            case 'd':
                moveTo((mOriginMode ? mTopMargin : 0) + n - 1, mCursorCol);
                break;
            case 'e':
                moveTo(mCursorRow + n, mCursorCol);
                break;
            case 'I':
                tab(n);
                break;
            case 'Z':
                for (int i = 0; i < n; i++) {
                    do {
                        mCursorCol = Math.max(0, mCursorCol - 1);
                    } while (mCursorCol > 0 && !mTabStops[mCursorCol]);
                }
                mAboutToWrap = false;
                break;
            case 'J':
                eraseDisplay(arg(0, 0));
                break;
            case 'K':
                eraseLine(arg(0, 0));
                break;
            case 'L':
            case 'M':
                if (mCursorRow >= mTopMargin && mCursorRow < mBottomMargin) {
                    for (int i = 0; i < Math.min(n, mBottomMargin - mCursorRow); i++) {
                        if (c == 'L') {
                            mScreen.scrollDown(mCursorRow, mBottomMargin, erased());
                        } else {
                            mScreen.scrollUp(mCursorRow, mBottomMargin, erased(), false);
                        }
                    }
                    mCursorCol = 0;
                    mAboutToWrap = false;
                }
                break;
            case 'P':
                deleteCells(n);
                break;
            case 'X':
                row().clear(mCursorCol, mCursorCol + n, erased());
                mAboutToWrap = false;
                break;
            case 'S':
                for (int i = 0; i < Math.min(n, mRows); i++) {
                    mScreen.scrollUp(mTopMargin, mBottomMargin, erased(), true);
                }
                break;
            case 'T':
                for (int i = 0; i < Math.min(n, mRows); i++) {
                    mScreen.scrollDown(mTopMargin, mBottomMargin, erased());
                }
                break;
            case 'b':
                int last = mCursorCol > 0 ? row().mText[mCursorCol - 1] : ' ';
                for (int i = 0; i < Math.min(n, mColumns * mRows) && last != TerminalRow.WIDE_TAIL; i++) {
                    print(last);
                }
                break;
            case 'g':
                if (arg(0, 0) == 3) {
                    mTabStops = new boolean[mColumns];
                } else if (arg(0, 0) == 0) {
                    mTabStops[mCursorCol] = false;
                }
                break;
            case 'h':
            case 'l':
                for (int i = 0; i < mArgCount; i++) {
                    mode(mArgs[i], c == 'h');
                }
                break;
            case 'm':
                sgr();
                break;
            case 'n':
                if (arg(0, 0) == 5) {
                    reply("\033[0n");
                } else if (arg(0, 0) == 6) {
                    reply("\033[" + (mCursorRow + 1 - (mOriginMode ? mTopMargin : 0)) + ";" + (mCursorCol + 1) + "R");
                }
                break;
            case 'c':
                if (mPrivate == '>') {
                    reply("\033[>1;10;0c");
                } else if (mPrivate == 0 && arg(0, 0) == 0) {
                    reply("\033[?1;2c");
                }
                break;
            case 'r':
                int top = arg(0, 1) - 1, bottom = Math.min(mRows, arg(1, mRows));
                if (top < bottom - 1) {
                    mTopMargin = top;
                    mBottomMargin = bottom;
                    moveTo(mOriginMode ? mTopMargin : 0, 0);
                }
                break;
            case 's':
                save(mScreen == mMainBuffer ? mSavedMain : mSavedAlt);
                break;
            case 'u':
                restore(mScreen == mMainBuffer ? mSavedMain : mSavedAlt);
                break;
            case 'p':
                if (mIntermediate == '!') {
                    softReset();
                }
                break;
            default:
                // Window reports, cursor shapes and other settings change nothing on the screen.
        }
    }

    private void mode(int which, boolean on) {
        if (mPrivate == 0) {
            if (which == 4) {
                mInsertMode = on;
            }
            return;
        }
        if (mPrivate != '?') {
            return;
        }
        switch (which) {
            case 1:
                mAppCursorKeys = on;
                break;
            case 6:
                mOriginMode = on;
                moveTo(on ? mTopMargin : 0, 0);
                break;
            case 7:
                mAutoWrap = on;
                break;
            case 25:
                mCursorVisible = on;
                break;
            case 1000:
            case 1002:
            case 1003:
                mMouseTracking = on ? which : 0;
                break;
            // 1004, focus reports: the core tells the program of focus itself, so nothing is kept.
            case 1006:
                mSgrMouse = on;
                break;
            case 2004:
                mBracketedPaste = on;
                break;
            case 1048:
                if (on) {
                    save(mSavedMain);
                } else {
                    restore(mSavedMain);
                }
                break;
            case 47:
            case 1047:
            case 1049:
                alternate(on, which == 1049);
                break;
            default:
        }
    }

    /** Enters the alternate screen blank, or returns to the main one as it was left. */
    private void alternate(boolean on, boolean keepCursor) {
        if (on == (mScreen == mAltBuffer)) {
            return;
        }
        if (on) {
            if (keepCursor) {
                save(mSavedMain);
            }
            mScreen = mAltBuffer;
            for (int i = 0; i < mRows; i++) {
                mAltBuffer.getRow(i).clear(0, mColumns, erased());
            }
        } else {
            mScreen = mMainBuffer;
            if (keepCursor) {
                restore(mSavedMain);
            }
        }
    }

    private void sgr() {
        for (int i = 0; i < Math.max(1, mArgCount); i++) {
            int p = Math.max(0, i < mArgCount ? mArgs[i] : 0);
            if (p == 0) {
                mFore = TextStyle.COLOR_FOREGROUND;
                mBack = TextStyle.COLOR_BACKGROUND;
                mEffect = 0;
            } else if (p == 1) {
                mEffect |= TextStyle.BOLD;
            } else if (p == 2) {
                mEffect |= TextStyle.DIM;
            } else if (p == 3) {
                mEffect |= TextStyle.ITALIC;
            } else if (p == 4) {
                mEffect |= TextStyle.UNDERLINE;
            } else if (p == 5) {
                mEffect |= TextStyle.BLINK;
            } else if (p == 7) {
                mEffect |= TextStyle.INVERSE;
            } else if (p == 8) {
                mEffect |= TextStyle.INVISIBLE;
            } else if (p == 9) {
                mEffect |= TextStyle.STRIKETHROUGH;
            } else if (p == 22) {
                mEffect &= ~(TextStyle.BOLD | TextStyle.DIM);
            } else if (p == 23) {
                mEffect &= ~TextStyle.ITALIC;
            } else if (p == 24) {
                mEffect &= ~TextStyle.UNDERLINE;
            } else if (p == 25) {
                mEffect &= ~TextStyle.BLINK;
            } else if (p == 27) {
                mEffect &= ~TextStyle.INVERSE;
            } else if (p == 28) {
                mEffect &= ~TextStyle.INVISIBLE;
            } else if (p == 29) {
                mEffect &= ~TextStyle.STRIKETHROUGH;
            } else if (p >= 30 && p <= 37) {
                mFore = p - 30;
            } else if (p == 39) {
                mFore = TextStyle.COLOR_FOREGROUND;
            } else if (p >= 40 && p <= 47) {
                mBack = p - 40;
            } else if (p == 49) {
                mBack = TextStyle.COLOR_BACKGROUND;
            } else if (p >= 90 && p <= 97) {
                mFore = p - 90 + 8;
            } else if (p >= 100 && p <= 107) {
                mBack = p - 100 + 8;
            } else if (p == 38 || p == 48 || p == 58) {
                int kind = i + 1 < mArgCount ? mArgs[i + 1] : -1;
                int color = -1;
                if (kind == 5 && i + 2 < mArgCount) {
                    color = Math.max(0, mArgs[i + 2]) & 0xff;
                    i += 2;
                } else if (kind == 2 && i + 4 < mArgCount) {
                    // The colon form may carry a colour space before red, green and blue: 38:2::r:g:b.
                    int first = i + 2;
                    if (mColon[i + 1] && i + 5 < mArgCount && mColon[i + 5]) {
                        first++;
                    }
                    color = TextStyle.TRUECOLOR | (mArgs[first] & 0xff) << 16 | (mArgs[first + 1] & 0xff) << 8
                            | mArgs[first + 2] & 0xff;
                    i = first + 2;
                } else {
                    // An unknown colour form ends the whole list, as its length cannot be told.
                    return;
                }
                if (p == 38) {
                    mFore = color;
                } else if (p == 48) {
                    mBack = color;
                }
            }
        }
    }

    private void print(int c) {
        boolean lines = mShifted ? mG1Lines : mG0Lines;
        if (lines && c >= 0x5f && c <= 0x7e) {
            c = LINE_DRAWING.charAt(c - 0x5f);
        }
        int width = width(c);
        if (width == 0) {
            return;
        }
        if (mAboutToWrap || width == 2 && mCursorCol == mColumns - 1) {
            if (mAutoWrap) {
                row().mLineWrap = true;
                mCursorCol = 0;
                lineFeed();
            } else if (width == 2) {
                return;
            }
            mAboutToWrap = false;
        }
        if (mInsertMode) {
            insertCells(width);
        }
        TerminalRow row = row();
        // A wide character half overwritten leaves a blank in its other half.
        if (row.mText[mCursorCol] == TerminalRow.WIDE_TAIL && mCursorCol > 0) {
            row.mText[mCursorCol - 1] = ' ';
        }
        int after = mCursorCol + width;
        if (after < mColumns && row.mText[after] == TerminalRow.WIDE_TAIL) {
            row.mText[after] = ' ';
        }
        long style = style();
        row.mText[mCursorCol] = c;
        row.mStyle[mCursorCol] = style;
        if (width == 2) {
            row.mText[mCursorCol + 1] = TerminalRow.WIDE_TAIL;
            row.mStyle[mCursorCol + 1] = style;
        }
        if (after >= mColumns) {
            mCursorCol = mColumns - 1;
            mAboutToWrap = mAutoWrap;
        } else {
            mCursorCol = after;
        }
    }

    /** Columns a character takes: 0 for marks that join the one before, 2 for East Asian wide ones. */
    static int width(int c) {
        // Termux takes widths from its own full width table; this stub checks only the listed
        // ranges, so any other wide character counts as one column here.
        int type = Character.getType(c);
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.FORMAT) {
            return 0;
        }
        boolean wide = c >= 0x1100 && c <= 0x115f || c >= 0x2e80 && c <= 0x303e || c >= 0x3041 && c <= 0x33ff
                || c >= 0x3400 && c <= 0x4dbf || c >= 0x4e00 && c <= 0x9fff || c >= 0xa000 && c <= 0xa4cf
                || c >= 0xac00 && c <= 0xd7a3 || c >= 0xf900 && c <= 0xfaff || c >= 0xfe30 && c <= 0xfe4f
                || c >= 0xff00 && c <= 0xff60 || c >= 0xffe0 && c <= 0xffe6 || c >= 0x1f300 && c <= 0x1f64f
                || c >= 0x1f900 && c <= 0x1f9ff || c >= 0x20000 && c <= 0x3fffd;
        return wide ? 2 : 1;
    }

    private void lineFeed() {
        if (mCursorRow == mBottomMargin - 1) {
            mScreen.scrollUp(mTopMargin, mBottomMargin, erased(), true);
        } else if (mCursorRow < mRows - 1) {
            mCursorRow++;
        }
        mAboutToWrap = false;
    }

    private void reverseIndex() {
        if (mCursorRow == mTopMargin) {
            mScreen.scrollDown(mTopMargin, mBottomMargin, erased());
        } else if (mCursorRow > 0) {
            mCursorRow--;
        }
        mAboutToWrap = false;
    }

    private void tab(int n) {
        for (int i = 0; i < n && mCursorCol < mColumns - 1; i++) {
            do {
                mCursorCol++;
            } while (mCursorCol < mColumns - 1 && !mTabStops[mCursorCol]);
        }
        mAboutToWrap = false;
    }

    private void setTabStops() {
        mTabStops = new boolean[mColumns];
        for (int i = 8; i < mColumns; i += 8) {
            mTabStops[i] = true;
        }
    }

    /** Puts the cursor at a row and column, kept on the screen (and in the region in origin mode). */
    private void moveTo(int row, int col) {
        int top = mOriginMode ? mTopMargin : 0, bottom = mOriginMode ? mBottomMargin : mRows;
        mCursorRow = Math.max(top, Math.min(bottom - 1, row));
        mCursorCol = Math.max(0, Math.min(mColumns - 1, col));
        mAboutToWrap = false;
    }

    private void eraseDisplay(int how) {
        long style = erased();
        if (how == 3) {
            mScreen.clearTranscript();
            return;
        }
        int from = how == 0 ? mCursorRow + 1 : 0, to = how == 1 ? mCursorRow : mRows;
        for (int i = from; i < to; i++) {
            mScreen.getRow(i).clear(0, mColumns, style);
        }
        if (how != 2) {
            eraseLine(how);
        }
    }

    private void eraseLine(int how) {
        int from = how == 0 ? mCursorCol : 0, to = how == 1 ? mCursorCol + 1 : mColumns;
        row().clear(from, to, erased());
        mAboutToWrap = false;
    }

    private void insertCells(int n) {
        TerminalRow row = row();
        n = Math.min(n, mColumns - mCursorCol);
        System.arraycopy(row.mText, mCursorCol, row.mText, mCursorCol + n, mColumns - mCursorCol - n);
        System.arraycopy(row.mStyle, mCursorCol, row.mStyle, mCursorCol + n, mColumns - mCursorCol - n);
        for (int i = mCursorCol; i < mCursorCol + n; i++) {
            row.mText[i] = ' ';
            row.mStyle[i] = erased();
        }
    }

    private void deleteCells(int n) {
        TerminalRow row = row();
        n = Math.min(n, mColumns - mCursorCol);
        System.arraycopy(row.mText, mCursorCol + n, row.mText, mCursorCol, mColumns - mCursorCol - n);
        System.arraycopy(row.mStyle, mCursorCol + n, row.mStyle, mCursorCol, mColumns - mCursorCol - n);
        for (int i = mColumns - n; i < mColumns; i++) {
            row.mText[i] = ' ';
            row.mStyle[i] = erased();
        }
        mAboutToWrap = false;
    }

    private TerminalRow row() { return mScreen.getRow(mCursorRow); }

    private long style() { return TextStyle.encode(mFore, mBack, mEffect); }

    /** Erased cells keep the current background. */
    private long erased() { return TextStyle.encode(TextStyle.COLOR_FOREGROUND, mBack, 0); }

    private void save(Saved s) {
        s.row = mCursorRow;
        s.col = mCursorCol;
        s.fore = mFore;
        s.back = mBack;
        s.effect = mEffect;
        s.origin = mOriginMode;
        s.g0Lines = mG0Lines;
        s.g1Lines = mG1Lines;
    }

    private void restore(Saved s) {
        mFore = s.fore;
        mBack = s.back;
        mEffect = s.effect;
        mOriginMode = s.origin;
        mG0Lines = s.g0Lines;
        mG1Lines = s.g1Lines;
        mCursorRow = Math.max(0, Math.min(mRows - 1, s.row));
        mCursorCol = Math.max(0, Math.min(mColumns - 1, s.col));
        mAboutToWrap = false;
    }

    private void softReset() {
        mCursorVisible = true;
        mOriginMode = false;
        mAutoWrap = true;
        mInsertMode = false;
        mAppCursorKeys = false;
        mTopMargin = 0;
        mBottomMargin = mRows;
        mFore = TextStyle.COLOR_FOREGROUND;
        mBack = TextStyle.COLOR_BACKGROUND;
        mEffect = 0;
        mG0Lines = mG1Lines = mShifted = false;
    }

    private void reset() {
        alternate(false, false);
        softReset();
        mBracketedPaste = mSgrMouse = false;
        mMouseTracking = 0;
        for (int i = 0; i < mRows; i++) {
            mScreen.getRow(i).clear(0, mColumns, TextStyle.NORMAL);
        }
        mCursorRow = mCursorCol = 0;
        mAboutToWrap = false;
        setTabStops();
        for (int i = 0; i < mColors.mCurrentColors.length; i++) {
            mColors.reset(i);
        }
    }

    private void reply(String text) {
        mSession.write(text.getBytes(StandardCharsets.UTF_8));
    }

}
