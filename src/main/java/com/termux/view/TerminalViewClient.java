/*
 * Declares what a host of the view must supply: handlers for key presses, code points, taps, long
 * presses, scaling, drags and wheel steps; notices of copy mode, emulator, history and top-row
 * changes; reads of the control, alt, shift and fn keys and of input settings; and logging at each
 * level.
 */
package com.termux.view;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.termux.terminal.TerminalSession;

public interface TerminalViewClient {

    void onWheeledUp(boolean up);

    boolean onKeyDown(int keyCode, KeyEvent e, TerminalSession session);

    boolean onKeyUp(int keyCode, KeyEvent e);

    void copyModeChanged(boolean copyMode);

    boolean onLongPress(MotionEvent event);

    void onSingleTapUp(MotionEvent e);

    float onScale(float scale);

    boolean onDragBegan(float x, float y);

    void onEmulatorSet();

    void onHistoryScrolledUp();

    /**
     * The default body does nothing, so implementers need not override this one.
     */
    default void onTopRowChanged(int row) {}

    boolean readControlKey();

    boolean readAltKey();

    boolean readShiftKey();

    boolean readFnKey();

    boolean onCodePoint(int codePoint, boolean ctrlDown, TerminalSession session);

    boolean shouldBackButtonBeMappedToEscape();

    boolean shouldEnforceCharBasedInput();

    boolean shouldUseCtrlSpaceWorkaround();

    boolean isTerminalViewSelected();

    void logError(String tag, String message);

    void logWarn(String tag, String message);

    void logInfo(String tag, String message);

    void logDebug(String tag, String message);

    void logVerbose(String tag, String message);

    void logStackTraceWithMessage(String tag, String message, Exception e);

    void logStackTrace(String tag, Exception e);

}
