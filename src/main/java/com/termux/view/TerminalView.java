package com.termux.view;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalSession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Shows a session's emulator and sends it what is typed. A finger drag scrolls the local transcript,
 * or, on a screen that takes the mouse or is the alternate one, becomes wheel steps for the program
 * (FingerScroll), which repaints rows the view then matches (ScreenShift).
 */
public final class TerminalView extends View {

    /** The attached session; its write takes all input. */
    public TerminalSession mTermSession;
    /** The session's emulator, once the view has sized it. */
    public TerminalEmulator mEmulator;
    public TerminalRenderer mRenderer;
    /** The band and rows per step remembered for this terminal. */
    public FingerMemory mFingerMemory = new FingerMemory(3);
    public int mSelectionColor = 0x6633b5e5;

    private TerminalViewClient mClient;
    private int mTextSize = 12;
    private Typeface[] mFaces = {Typeface.MONOSPACE, Typeface.create(Typeface.MONOSPACE, Typeface.BOLD),
            Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC), Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC)};
    private float mLineHeight = 1;
    /** Pixels of the view above the grid, under the room over the pane; drawn on when open. */
    private int mReach;
    private boolean mRoomOpen;

    /** The transcript row shown at the top of the grid: 0 at the bottom, negative in the transcript. */
    private int mTopRow;
    private boolean mWasAlternate;

    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1;
    private boolean mFingerDown, mGesture, mStoppedFling;
    /** Whether a drag past the slop was offered to the client yet, and whether the view kept it. */
    private boolean mDragAsked, mDragKept;
    private float mDownX, mDownY;
    private int mDragFromRow;

    /** The run of wheel steps a drag and its fling make, while they last. */
    private FingerScroll mScroll;
    private Fling mFling;
    private double mFlingRows;
    /** The visible rows as text when the screen last changed, to tell how a repaint moved them. */
    private String[] mShownRows;
    private WayDown mWayDown;
    private long mLastWheel;
    /** Wheel-up steps sent and not taken back by wheel-down steps. */
    private int mWheeled;
    private double mLastFrame = Double.NaN;
    private boolean mFramePosted;
    private final Choreographer.FrameCallback mFrame = nanos -> frame();

    private boolean mSelecting;
    /** {column, row, column, row} from where the selection began to where it ends. */
    private final int[] mSelection = new int[4];

    public TerminalView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mStoppedFling) {
                    return true;
                }
                if (mSelecting) {
                    stopTextSelection();
                } else if (mClient != null) {
                    mClient.onSingleTapUp(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mStoppedFling || mDragKept || mScaleDetector.isInProgress() || mClient == null) {
                    return;
                }
                if (!mClient.onLongPress(e)) {
                    startTextSelection(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mSelecting || mScaleDetector.isInProgress()) {
                    return true;
                }
                if (!mDragAsked) {
                    mDragAsked = true;
                    // The client hears how far the finger went past the slop, and may leave the drag
                    // to the views around (a sideways one turns the pager).
                    mDragKept = mClient == null || mClient.onDragBegan(e2.getX() - mDownX, e2.getY() - mDownY);
                    if (mDragKept) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        startDrag();
                    }
                }
                if (mDragKept) {
                    drag((e2.getY() - mDownY) / line());
                }
                return mDragKept;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!mDragKept) {
                    return false;
                }
                float stop = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() / (float) line();
                mFling = new Fling(vy / line(), stop);
                mFlingRows = 0;
                return true;
            }
        });
        mGestures.setIsLongpressEnabled(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1;
                return mClient != null;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale = mClient.onScale(mScale * detector.getScaleFactor());
                return true;
            }
        });
        mRenderer = new TerminalRenderer(mTextSize, mFaces, mLineHeight);
    }

    public void setTerminalViewClient(TerminalViewClient client) {
        mClient = client;
    }

    /** Shows {@code session}; false when it is already shown. */
    public boolean attachSession(TerminalSession session) {
        if (session == mTermSession) {
            return false;
        }
        mTermSession = session;
        mEmulator = null;
        mTopRow = 0;
        updateSize();
        return true;
    }

    public void setTextSize(int px) {
        mTextSize = px;
        rebuildRenderer();
    }

    public void setTypefaces(Typeface regular, Typeface bold, Typeface italic, Typeface boldItalic) {
        mFaces = new Typeface[]{regular, bold, italic, boldItalic};
        rebuildRenderer();
    }

    /** The row height as a multiple of the text size. */
    public void setLineHeight(float multiplier) {
        mLineHeight = multiplier;
        rebuildRenderer();
    }

    /** The view reaches {@code reach} pixels above its pane; when {@code open}, rows show there too. */
    public void setRoom(int reach, boolean open) {
        boolean resized = reach != mReach;
        mReach = reach;
        mRoomOpen = open;
        if (resized) {
            updateSize();
        }
        invalidate();
    }

    /** A touch is on the screen, maybe told before this view's own events arrive; any fling stops. */
    public void setGesture(boolean on) {
        mGesture = on;
        // Told after the finger's down event, the flag was already set then.
        if (on && !mFingerDown) {
            mStoppedFling = stopFling();
        }
    }

    /** Ends the finger's part as if it lifted: a drag, a pending long press or a selection drag. */
    public void endFinger() {
        if (mFingerDown) {
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mGestures.onTouchEvent(cancel);
            cancel.recycle();
        }
        lift();
    }

    public boolean isSelectingText() { return mSelecting; }

    /** Whether the last touch only stopped a fling, so it is no tap. */
    public boolean touchStoppedFling() { return mStoppedFling; }

    /** Shows the transcript from {@code row} (0 is the bottom, negative rows are older). */
    public void setTopRow(int row) {
        int top = mEmulator == null ? 0 : Math.max(-mEmulator.getScreen().getActiveTranscriptRows(), Math.min(0, row));
        if (top == mTopRow) {
            return;
        }
        boolean left = mTopRow == 0;
        mTopRow = top;
        if (mClient != null) {
            if (left) {
                mClient.onHistoryScrolledUp();
            }
            mClient.onTopRowChanged(top);
        }
        invalidate();
    }

    /** Takes a program that was wheeled up back to its latest output: after {@code key}, if any, by wheel steps. */
    public void goDown(String key) {
        if (mTermSession == null) {
            return;
        }
        stopFling();
        mScroll = null;
        long now = SystemClock.uptimeMillis();
        if (key != null) {
            mTermSession.write(key.getBytes(StandardCharsets.UTF_8));
        }
        mWayDown = new WayDown(now, key != null, Math.max(0, mWheeled));
        mLastWheel = 0;
        scheduleFrames();
    }

    /** Drops the wheel state before input goes out, so the program is taken as back at its bottom. */
    public void forgetWheel() {
        mScroll = null;
        mFling = null;
        mWayDown = null;
        mWheeled = 0;
        mShownRows = null;
        if (mClient != null) {
            mClient.onWheeledUp(false);
        }
        invalidate();
    }

    /** Hides the soft keyboard. */
    public void hideKeyboard() {
        getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /** The cell under a point: {column, row}, the row counted as in {@link #setTopRow}'s transcript. */
    public int[] cellAt(float x, float y) {
        int columns = mEmulator == null ? 1 : mEmulator.mColumns;
        int column = Math.max(0, Math.min(columns - 1, (int) (x / mRenderer.fontWidth)));
        return new int[]{column, (int) Math.floor((y - mReach) / line()) + mTopRow};
    }

    /**
     * The session's screen changed: keeps the shown transcript rows in place, matches the repaint
     * against wheel steps in flight and lets a way down see the change.
     */
    public void onScreenUpdated() {
        if (mEmulator == null) {
            return;
        }
        int scrolled = mEmulator.getScrollCounter();
        mEmulator.clearScrollCounter();
        if (mTopRow < 0 && scrolled > 0) {
            mTopRow = Math.max(-mEmulator.getScreen().getActiveTranscriptRows(), mTopRow - scrolled);
            if (mClient != null) {
                mClient.onTopRowChanged(mTopRow);
            }
        }
        if (mEmulator.isAlternateBufferActive() != mWasAlternate) {
            mWasAlternate = !mWasAlternate;
            mFingerMemory.forgetBand();
        }
        if (mScroll != null || mWayDown != null) {
            String[] rows = screenRows();
            if (mScroll != null && mShownRows != null && !Arrays.equals(mShownRows, rows)) {
                follow(mShownRows, rows, now());
            }
            mShownRows = rows;
            if (mWayDown != null) {
                mWayDown.changed(SystemClock.uptimeMillis());
            }
            scheduleFrames();
        }
        invalidate();
    }

    /** Takes a repaint as the answer to wheel steps, as a band that stood still, or as one that can't be told. */
    private void follow(String[] before, String[] after, double now) {
        int[] movable = mScroll.movable(now);
        if (movable[1] == 0) {
            return;
        }
        FingerMemory memory = mFingerMemory;
        ScreenShift.Moved moved = ScreenShift.moved(before, after, movable[1]);
        if (moved != null && (!memory.hasBand() || ScreenShift.ofBand(moved, memory.top(), memory.bottom()))) {
            mScroll.landed(moved.by, now);
            memory.band(moved.top, moved.bottom);
        } else if (!(memory.hasBand() && ScreenShift.standing(before, after, memory.top(), memory.bottom()))) {
            mScroll.cantTell();
        }
    }

    private String[] screenRows() {
        String[] rows = new String[mEmulator.mRows];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = mEmulator.getScreen().getSelectedText(0, i, mEmulator.mColumns, i);
        }
        return rows;
    }

    private void rebuildRenderer() {
        mRenderer = new TerminalRenderer(mTextSize, mFaces, mLineHeight);
        updateSize();
        invalidate();
    }

    private int line() { return mRenderer.fontLineSpacing; }

    /** Sizes the session to the cells that fit below the reach, and takes its emulator when it first has one. */
    private void updateSize() {
        int width = getWidth(), height = getHeight() - mReach;
        if (mTermSession == null || width <= 0 || height <= 0) {
            return;
        }
        int columns = Math.max(4, (int) (width / mRenderer.fontWidth));
        int rows = Math.max(4, height / line());
        if (mEmulator != null && columns == mEmulator.mColumns && rows == mEmulator.mRows) {
            return;
        }
        mTermSession.updateSize(columns, rows, (int) mRenderer.fontWidth, line());
        mFingerMemory.forgetBand();
        mShownRows = null;
        boolean first = mEmulator == null;
        mEmulator = mTermSession.getEmulator();
        setTopRow(mTopRow);
        if (first && mEmulator != null && mClient != null) {
            mClient.onEmulatorSet();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mEmulator == null) {
            return;
        }
        boolean band = mFingerMemory.hasBand();
        mRenderer.render(canvas, mEmulator, mTopRow, mReach, mRoomOpen, getHeight(),
                mScroll == null ? 0 : mScroll.displaced(), band ? mFingerMemory.top() : 0,
                band ? mFingerMemory.bottom() : mEmulator.mRows, mSelecting ? ordered() : null, mSelectionColor);
    }

    // ---- Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEmulator == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // With the gesture told first, the fling was already stopped and the flag set then.
            if (!mGesture) {
                mStoppedFling = stopFling();
            }
            mFingerDown = true;
            mDragAsked = mDragKept = false;
            mDownX = event.getX();
            mDownY = event.getY();
        }
        mScaleDetector.onTouchEvent(event);
        if (mSelecting && action == MotionEvent.ACTION_MOVE) {
            int[] cell = cellAt(event.getX(), event.getY());
            mSelection[2] = cell[0];
            mSelection[3] = cell[1];
            invalidate();
        }
        mGestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mSelecting && mFingerDown) {
                copySelection();
            }
            lift();
        }
        return true;
    }

    /** Whether the screen takes the finger as wheel steps rather than scrolling the local transcript. */
    private boolean wheels() {
        return mEmulator.isMouseTrackingActive() || mEmulator.isAlternateBufferActive();
    }

    private void startDrag() {
        if (!wheels()) {
            mDragFromRow = mTopRow;
            return;
        }
        if (mScroll == null) {
            mScroll = new FingerScroll(mFingerMemory.rowsPerStep, mFingerMemory.hasBand(),
                    !ValueAnimator.areAnimatorsEnabled());
            mShownRows = screenRows();
        }
        mScroll.began();
    }

    /** The finger is {@code rows} rows below where it went down (negative above). */
    private void drag(double rows) {
        if (mScroll != null) {
            mScroll.finger(rows);
            scheduleFrames();
        } else {
            setTopRow(mDragFromRow - (int) rows);
        }
    }

    private void lift() {
        if (mDragKept && mScroll != null) {
            mScroll.lifted();
            if (mFling != null) {
                mScroll.flinging(true);
            }
        }
        if (mDragKept) {
            scheduleFrames();
        }
        mFingerDown = false;
        mDragAsked = mDragKept = false;
    }

    /** Stops a running fling; whether one ran or a run of wheel steps was still moving. */
    private boolean stopFling() {
        boolean moving = mFling != null || mScroll != null && !mScroll.atRest();
        mFling = null;
        if (mScroll != null) {
            mScroll.flinging(false);
        }
        return moving;
    }

    private void startTextSelection(MotionEvent e) {
        int[] cell = cellAt(e.getX(), e.getY());
        mSelection[0] = mSelection[2] = cell[0];
        mSelection[1] = mSelection[3] = cell[1];
        mSelecting = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        mClient.copyModeChanged(true);
        invalidate();
    }

    private void stopTextSelection() {
        mSelecting = false;
        mClient.copyModeChanged(false);
        invalidate();
    }

    /** The selection with its start before its end. */
    private int[] ordered() {
        int[] s = mSelection;
        boolean forward = s[1] < s[3] || s[1] == s[3] && s[0] <= s[2];
        return forward ? s.clone() : new int[]{s[2], s[3], s[0], s[1]};
    }

    private void copySelection() {
        int[] s = ordered();
        String text = mEmulator.getScreen().getSelectedText(s[0], s[1], s[2], s[3]);
        getContext().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    }

    // ---- Frames: flings, wheel steps and the way down

    private static double now() { return SystemClock.uptimeMillis() / 1000.0; }

    private void scheduleFrames() {
        if (!mFramePosted) {
            mFramePosted = true;
            Choreographer.getInstance().postFrameCallback(mFrame);
        }
    }

    private void frame() {
        mFramePosted = false;
        if (mEmulator == null) {
            return;
        }
        double now = now();
        double elapsed = Double.isNaN(mLastFrame) ? 0.016 : now - mLastFrame;
        mLastFrame = now;
        boolean more = false;
        if (mScroll != null) {
            if (mFling != null) {
                mScroll.flung(mFling.advance(elapsed));
                if (mFling.finished()) {
                    mFling = null;
                    mScroll.flinging(false);
                }
            }
            int steps = mScroll.frame(now, elapsed);
            for (int i = 0; i < Math.abs(steps); i++) {
                wheel(steps > 0);
            }
            if (steps > 0) {
                mClient.onWheeledUp(true);
            } else if (steps < 0 && mWheeled <= 0) {
                mWheeled = 0;
                mClient.onWheeledUp(false);
            }
            if (!mFingerDown && mScroll.atRest()) {
                mFingerMemory.rowsPerStep = mScroll.learned();
                mScroll = null;
            } else {
                more = mScroll.wantsFrames();
            }
            invalidate();
        } else if (mFling != null) {
            // The local transcript follows a fling row by row.
            mFlingRows += mFling.advance(elapsed);
            int whole = (int) mFlingRows;
            mFlingRows -= whole;
            int before = mTopRow;
            setTopRow(mTopRow - whole);
            if (mFling.finished() || whole != 0 && mTopRow == before) {
                mFling = null;
            }
            more = mFling != null;
        }
        if (mWayDown != null) {
            long ms = SystemClock.uptimeMillis();
            switch (mWayDown.next(ms)) {
                case WHEEL:
                    if (ms - mLastWheel >= FingerScroll.WRITE_EVERY * 1000) {
                        wheel(false);
                        mWayDown.sent();
                        mLastWheel = ms;
                    }
                    more = true;
                    break;
                case DONE:
                    mWayDown = null;
                    mWheeled = 0;
                    mClient.onWheeledUp(false);
                    break;
                default:
                    more = true;
            }
        }
        if (more) {
            scheduleFrames();
        } else {
            mLastFrame = Double.NaN;
        }
    }

    /** One wheel step at the finger's cell: a mouse report, or an arrow key where the program takes no mouse. */
    private void wheel(boolean up) {
        mWheeled += up ? 1 : -1;
        if (mEmulator.isMouseTrackingActive()) {
            int[] cell = cellAt(mDownX, mDownY);
            int row = Math.max(0, Math.min(mEmulator.mRows - 1, cell[1] - mTopRow));
            mEmulator.sendMouseEvent(up ? TerminalEmulator.MOUSE_WHEEL_UP : TerminalEmulator.MOUSE_WHEEL_DOWN,
                    cell[0] + 1, row + 1, true);
        } else {
            write((mEmulator.isCursorKeysApplicationMode() ? "\033O" : "\033[") + (up ? "A" : "B"));
        }
    }

    // ---- Keys and the soft keyboard

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        info.inputType = mClient != null && mClient.shouldEnforceCharBasedInput()
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                : InputType.TYPE_NULL;
        info.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                super.commitText(text, newCursorPosition);
                send(getEditable());
                return true;
            }

            @Override
            public boolean finishComposingText() {
                super.finishComposingText();
                send(getEditable());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Nothing stays in the editor, so each character before the cursor is a backspace.
                for (int i = 0; i < beforeLength; i++) {
                    inputCodePoint(0x7f, false, false);
                }
                return true;
            }

            private void send(Editable text) {
                String typed = text.toString();
                text.clear();
                typed.codePoints().forEach(c -> inputCodePoint(c, false, false));
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mClient == null || mTermSession == null) {
            return super.onKeyDown(keyCode, event);
        }
        if (mClient.onKeyDown(keyCode, event, mTermSession)) {
            invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mClient.shouldBackButtonBeMappedToEscape()) {
                return super.onKeyDown(keyCode, event);
            }
            typed("\033");
            return true;
        }
        if (!mClient.isTerminalViewSelected()) {
            return super.onKeyDown(keyCode, event);
        }
        boolean ctrl = event.isCtrlPressed() || mClient.readControlKey();
        boolean alt = event.isAltPressed() || mClient.readAltKey();
        boolean shift = event.isShiftPressed() || mClient.readShiftKey();
        String sequence = sequence(keyCode, ctrl, alt, shift, mEmulator != null && mEmulator.isCursorKeysApplicationMode());
        if (sequence != null) {
            typed(sequence);
            return true;
        }
        int c = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        if (c == 0) {
            return super.onKeyDown(keyCode, event);
        }
        inputCodePoint(c, event.isCtrlPressed(), event.isAltPressed());
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mClient != null && mClient.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /** The bytes for a key that is no character, with modifiers in xterm's form, or null. */
    static String sequence(int keyCode, boolean ctrl, boolean alt, boolean shift, boolean appCursor) {
        int mod = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        String esc = alt ? "\033" : "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return cursor('A', mod, appCursor);
            case KeyEvent.KEYCODE_DPAD_DOWN: return cursor('B', mod, appCursor);
            case KeyEvent.KEYCODE_DPAD_RIGHT: return cursor('C', mod, appCursor);
            case KeyEvent.KEYCODE_DPAD_LEFT: return cursor('D', mod, appCursor);
            case KeyEvent.KEYCODE_MOVE_HOME: return cursor('H', mod, appCursor);
            case KeyEvent.KEYCODE_MOVE_END: return cursor('F', mod, appCursor);
            case KeyEvent.KEYCODE_INSERT: return tilde(2, mod);
            case KeyEvent.KEYCODE_FORWARD_DEL: return tilde(3, mod);
            case KeyEvent.KEYCODE_PAGE_UP: return tilde(5, mod);
            case KeyEvent.KEYCODE_PAGE_DOWN: return tilde(6, mod);
            case KeyEvent.KEYCODE_DEL: return esc + (ctrl ? "\b" : "\177");
            case KeyEvent.KEYCODE_ESCAPE: return "\033";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return esc + "\r";
            case KeyEvent.KEYCODE_TAB: return shift ? "\033[Z" : esc + "\t";
            default:
        }
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F4) {
            char f = "PQRS".charAt(keyCode - KeyEvent.KEYCODE_F1);
            return mod == 1 ? "\033O" + f : "\033[1;" + mod + f;
        }
        if (keyCode >= KeyEvent.KEYCODE_F5 && keyCode <= KeyEvent.KEYCODE_F12) {
            return tilde(new int[]{15, 17, 18, 19, 20, 21, 23, 24}[keyCode - KeyEvent.KEYCODE_F5], mod);
        }
        return null;
    }

    private static String cursor(char c, int mod, boolean appCursor) {
        return mod == 1 ? (appCursor ? "\033O" : "\033[") + c : "\033[1;" + mod + c;
    }

    private static String tilde(int n, int mod) {
        return "\033[" + n + (mod == 1 ? "" : ";" + mod) + "~";
    }

    /** Sends a typed character, with the key bar's or the keyboard's Ctrl, Alt and Shift applied. */
    void inputCodePoint(int c, boolean ctrlDown, boolean altDown) {
        if (mTermSession == null) {
            return;
        }
        // The modifiers are read before the client hears of the character, as it spends them then.
        boolean ctrl = ctrlDown || mClient != null && mClient.readControlKey();
        boolean alt = altDown || mClient != null && mClient.readAltKey();
        boolean shift = mClient != null && mClient.readShiftKey();
        if (mClient != null && mClient.onCodePoint(c, ctrl, mTermSession)) {
            return;
        }
        if (shift) {
            c = Character.toUpperCase(c);
        }
        if (ctrl) {
            c = controlled(c);
        }
        if (c == '\n') {
            c = '\r';
        }
        typed((alt ? "\033" : "") + new String(Character.toChars(c)));
    }

    /** The control character Ctrl makes of {@code c}, or {@code c} when it makes none. */
    private static int controlled(int c) {
        if (c >= 'a' && c <= 'z' || c >= '@' && c <= '_') {
            return c & 0x1f;
        }
        switch (c) {
            case ' ':
            case '2':
                return 0;
            case '/':
                return 31;
            case '?':
                return 127;
            default:
                return c;
        }
    }

    /** Typed input: the view returns to the bottom of the transcript and the program's wheel state is dropped. */
    private void typed(String text) {
        if (mScroll != null || mWayDown != null || mWheeled != 0) {
            forgetWheel();
        }
        setTopRow(0);
        write(text);
    }

    private void write(String text) {
        if (mTermSession != null) {
            mTermSession.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

}
