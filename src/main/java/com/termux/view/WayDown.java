package com.termux.view;

/** Decides, report by report, whether to wait, send another wheel step, or
 * stop, while moving down either after a key or by wheel steps alone. */
public final class WayDown {

    public enum Next { WAIT, WHEEL, DONE }

    /** Wheel steps allowed beyond the given count. */
    static final int EXTRA_STEPS = 5;
    /** Milliseconds without a change after which wheeling stops. */
    static final long STILL_MILLIS = 500;
    /** Milliseconds a key-started run waits for an answer before wheeling. */
    static final long KEY_WAIT_MILLIS = 300;

    private int mStepsLeft;
    private long mChanged;
    private boolean mByKey, mKeyAnswered;
    private final long mStart;

    public WayDown(long now, boolean byKey, int wheeled) {
        mStart = now;
        mChanged = now;
        mByKey = byKey;
        // Wheel steps allowed are the given count plus EXTRA_STEPS: a count of 3 allows 8.
        mStepsLeft = wheeled + EXTRA_STEPS;
    }

    /** The screen changed; while still waiting on a key, that answers it. */
    public void changed(long now) {
        mChanged = now;
        // Only a change during the key wait answers it. After the wait, changes only restart the
        // still timer.
        mKeyAnswered = mByKey;
    }

    /** A wheel step has gone out. */
    public void sent() {
        mStepsLeft--;
    }

    public Next next(long now) {
        if (mKeyAnswered) {
            return Next.DONE;
        }
        if (mByKey) {
            if (now - mStart < KEY_WAIT_MILLIS) {
                return Next.WAIT;
            }
            // After KEY_WAIT_MILLIS with no answer, the run turns into wheeling and its still
            // timer restarts.
            mByKey = false;
            mChanged = now;
        }
        if (mStepsLeft > 0 && now - mChanged < STILL_MILLIS) {
            return Next.WHEEL;
        }
        return Next.DONE;
    }

}
