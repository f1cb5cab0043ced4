package com.termux.view;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Turns finger and fling movement into whole scroll steps.
 *
 * Steps that were sent and not yet answered by a repaint are kept as in flight.
 * Steps that stay unanswered mark the end of the history in that direction. The
 * time from a write to its answer is measured and smoothed, and decides how long
 * an unanswered step is waited for. */
public final class FingerScroll {

    /**
     * A batch of steps with the time it was sent; mBlind keeps signed counts, while mRecent keeps
     * only sizes.
     */
    private static final class Blind {
        final double at;
        final int steps;

        Blind(double at, int steps) { this.at = at; this.steps = steps; }
    }

    /** How far, in rows, the target may run ahead of the shown rows. */
    public static final double LEAD = 3;

    /** Shortest time, in seconds, between two writes. */
    public static final double WRITE_EVERY = 0.050;

    /** Seconds over which a displacement is given back after the lift. */
    private static final double RETURNS = 0.2;

    /** Seconds a step sent while not following still counts as moving. */
    private static final double BLIND_SECONDS = 0.5;

    /** Unanswered steps after which the history is taken to have ended. */
    private static final int DEAD_STEPS = 4;

    /** Fewest rows a step is taken to move when sizing what may change. */
    private static final int ROWS_A_STEP_AT_LEAST = 6;

    /** Rows per second the displacement settles at. */
    private static final double SETTLES = 8.333333333333334;

    private double mRowsPerStep;
    private final boolean mReducesMotion;

    private boolean mFollowing, mHasToldARepaint;
    /** How far the drawn screen is from the shown rows, in rows. */
    private double mDisplaced;
    /** Where the finger wants the screen, in rows. */
    private double mTarget;
    /** The target the current drag is measured from. */
    private double mFingerFrom;
    /** Movement not yet used by a frame. */
    private double mPending;
    /** Rows per second the displacement returns at past the end. */
    private double mReturning;
    private boolean mFingerDown = true;
    private boolean mFlinging;
    /** Whether the end of the history was reached, and in which direction. */
    private boolean mHasEnd;
    private int mEnd;
    /** Rows shown, as far as repaints have told. */
    private int mShown;
    /** Signed steps sent and not yet answered. */
    private int mInFlight;
    /** Times of the lift, of the last write, of the last answer, and of the
     * write a round trip is measured from; NaN while unknown. */
    private double mLiftedAt = Double.NaN;
    private double mLastWrite = Double.NaN;
    private double mLastLanded = Double.NaN;
    private double mWriteForTrip = Double.NaN;
    /** Smoothed seconds from a write to its answer. */
    private double mTrip = 0.1;
    /** Unanswered steps in a row. */
    private int mDead;
    /** Steps sent while not following, with when they were sent. */
    private final ArrayDeque<Blind> mBlind = new ArrayDeque<>();
    /** Recent writes and their sizes. */
    private final ArrayDeque<Blind> mRecent = new ArrayDeque<>();
    /** Direction of the last write. */
    private int mLastWay;

    /** Steps written and rows answered over this run. */
    private int mStepsThisRun, mRowsThisRun;

    public FingerScroll(double rowsPerStep, boolean following, boolean reducesMotion) {
        mRowsPerStep = rowsPerStep;
        mFollowing = following;
        mHasToldARepaint = following;
        mReducesMotion = reducesMotion;
    }

    public boolean following() { return mFollowing; }

    public double displaced() { return mDisplaced; }

    public double target() { return mTarget; }

    public int shown() { return mShown; }

    public int inFlight() { return mInFlight; }

    public boolean atEnd() { return mHasEnd; }

    /** A drag begins; after a lift the target restarts from the shown rows plus
     * the larger of what is in flight and what is displaced. */
    public void began() {
        if (!mFingerDown) {
            double intent = mInFlight * mRowsPerStep;
            mTarget = mShown + (Math.abs(intent) > Math.abs(mDisplaced) ? intent : mDisplaced);
            // Movement left over from before the lift is dropped so it cannot push the new drag.
            mPending = 0;
        }
        mFingerFrom = mTarget;
        // Every new drag may probe the end of the history again, with the unanswered count
        // restarted.
        mHasEnd = false;
        mDead = 0;
        mFingerDown = true;
        mFlinging = false;
        mLiftedAt = Double.NaN;
    }

    /** The finger moved by this many rows since the drag began. */
    public void finger(double rows) {
        move(mFingerFrom + rows);
    }

    /** A fling moved the target by this many rows. */
    public void flung(double rows) {
        move(mTarget + rows);
    }

    public void flinging(boolean on) {
        mFlinging = on;
    }

    /** The finger has left the screen. */
    public void lifted() {
        mFingerDown = false;
    }

    private void move(double rows) {
        /** Past the end the target is held near the shown rows. */
        double held = mHasEnd ? nearEnd(rows) : rows;
        // The drag origin moves by the clipped part, so reversing the finger moves the target back
        // at once instead of first undoing the clipped distance.
        mFingerFrom -= rows - held;
        // Pulling the target to the other side of the shown rows from the end releases it.
        if (mHasEnd && (held - mShown) * mEnd < 0) {
            mHasEnd = false;
        }
        // Only the held change counts as movement for the frame.
        mPending += held - mTarget;
        mTarget = held;
    }

    /** {@code to}, kept within LEAD rows of the shown rows. */
    private double nearEnd(double to) {
        return Math.max(mShown - LEAD, Math.min(mShown + LEAD, to));
    }

    /** Advances one frame at time {@code now}, {@code elapsed} seconds after the
     * last, and returns the steps to write now. */
    public int frame(double now, double elapsed) {
        // Order matters: rest and dead steps may move the target before the displacement is
        // placed, and steps are written last from the settled target.
        double wanted = mPending;
        mPending = 0;
        comeToRest(now);
        forgetDead(now);
        place(wanted, elapsed);
        return write(now);
    }

    /** After the lift, settles the target on a whole step, or on the shown rows
     * at the end, and gives up on what is in flight once it is overdue. */
    private void comeToRest(double now) {
        if (mFingerDown || mFlinging) {
            return;
        }
        // The first frame at rest after the lift snaps the target to a whole step beyond what is
        // in flight. Example: shown 100, in flight 2, 3 rows a step, target 109.5 gives 109.
        if (Double.isNaN(mLiftedAt)) {
            mLiftedAt = now;
            double sent = mInFlight * mRowsPerStep;
            mTarget = mHasEnd ? mShown : mShown + sent
                    + Math.rint((mTarget - mShown - sent) / mRowsPerStep)
                    * mRowsPerStep;
            // The rate returns the whole displacement in RETURNS seconds: 1.5 rows displaced
            // returns at 7.5 rows per second.
            mReturning = Math.abs(mDisplaced) / RETURNS;
        }
        if (mHasEnd && mTarget != mShown) {
            mTarget = mShown;
            mReturning = Math.abs(mDisplaced) / RETURNS;
        }
        // After the lift, steps still in flight are given up after four round trips but never
        // sooner than one second.
        if (now - mLiftedAt > Math.max(1.0, mTrip * 4.0)) {
            mTarget = mShown;
            mInFlight = 0;
        }
    }

    /** Drops steps that went unanswered for too long, and marks the end of the
     * history after DEAD_STEPS of them in a row, or at once after the lift. */
    private void forgetDead(double now) {
        if (mInFlight == 0 || Double.isNaN(mLastWrite)) {
            return;
        }
        // Overdue counts from the later of the batch's first write and the last answer, with at
        // least 0.25 seconds or three round trips allowed.
        double sent = Double.isNaN(mWriteForTrip) ? mLastWrite : mWriteForTrip;
        double since = Double.isNaN(mLastLanded) ? sent : Math.max(sent, mLastLanded);
        if (!(now - since <= Math.max(0.25, mTrip * 3.0))) {
            mDead += Math.abs(mInFlight);
            // After the lift one overdue batch marks the end, since no more movement will come to
            // add to the count.
            if (mDead >= DEAD_STEPS || !mFingerDown && !mFlinging) {
                mHasEnd = true;
                // The count is nonzero here, so its sign gives the direction of the end.
                mEnd = mInFlight <= 0 ? -1 : 1;
                // The target is held the same way move() holds it, and the drag origin shifts with
                // it.
                double held = nearEnd(mTarget);
                mFingerFrom -= mTarget - held;
                mTarget = held;
            }
            mInFlight = 0;
            mWriteForTrip = Double.NaN;
        }
    }

    private void place(double stretched, double elapsed) {
        if (!mFollowing) {
            mDisplaced = 0;
            return;
        }
        double wanted = wantedDisplacement();
        if (mReducesMotion) {
            mDisplaced = wanted;
            return;
        }
        /** The displacement may move by this frame's movement plus a rate over
         * the elapsed time. */
        double rate = mHasEnd && !mFingerDown ? mReturning : SETTLES;
        // Example: 0.5 rows of movement over 0.016 seconds at SETTLES lets the displacement move
        // about 0.63 rows.
        double may = Math.abs(stretched) + rate * elapsed;
        mDisplaced += Math.max(-may, Math.min(may, wanted - mDisplaced));
    }

    /** Where the drawn screen should be relative to the shown rows: up to LEAD
     * rows inside the history, and a damped pull past the end. */
    private double wantedDisplacement() {
        double want = mTarget - mShown;
        if (!mHasEnd) {
            return Math.max(-LEAD, Math.min(LEAD, want));
        }
        if (mReducesMotion) {
            return 0;
        }
        // Grows toward 6 rows however far the pull goes: a pull of 6 rows draws about 2.13.
        return (1.0 - 1.0 / (Math.abs(want) * 0.55 / 6.0 + 1.0)) * 6.0 * (want < 0 ? -1 : 1);
    }

    private int write(double now) {
        if (mHasEnd) {
            return 0;
        }
        if (!Double.isNaN(mLastWrite) && now - mLastWrite < WRITE_EVERY) {
            return 0;
        }
        // Steps are cut toward zero, so a partial step waits. Example: target 110, shown 100, one
        // step of 3 rows in flight leaves 7 rows, so 2 steps.
        double want = mTarget - mShown - mInFlight * mRowsPerStep;
        int steps = (int) (want / mRowsPerStep);
        if (steps == 0) {
            return 0;
        }
        if (mInFlight != 0 && steps > 0 != mInFlight > 0) {
            /** A reversal waits until what is in flight should have been
             * answered, then starts over from the shown rows. */
            if (now - mLastWrite <= mTrip * 1.5) {
                return 0;
            }
            mInFlight = 0;
            // Measured from the shown rows alone, since what was in flight is no longer counted.
            steps = (int) ((mTarget - mShown) / mRowsPerStep);
            if (steps == 0) {
                return 0;
            }
        }
        mLastWrite = now;
        mLastWay = steps > 0 ? 1 : -1;
        mStepsThisRun += Math.abs(steps);
        // A round trip is timed only from a write made while nothing was in flight.
        if (mInFlight == 0 && Double.isNaN(mWriteForTrip)) {
            mWriteForTrip = now;
        }
        mRecent.add(new Blind(now, Math.abs(steps)));
        if (!mFollowing) {
            /** Not following: the step counts as shown right away. */
            mShown += (int) Math.rint(steps * mRowsPerStep);
            Iterator<Blind> iterator = mBlind.iterator();
            while (iterator.hasNext()) {
                if (now - iterator.next().at > BLIND_SECONDS) {
                    iterator.remove();
                }
            }
            mBlind.add(new Blind(now, steps));
            return steps;
        }
        mInFlight += steps;
        return steps;
    }

    /** Rows the screen may move by because of steps sent recently: the expected
     * move and the most it may be. */
    public int[] movable(double now) {
        int inFlight = mInFlight;
        if (!mFollowing) {
            inFlight = 0;
            for (Blind blind : mBlind) {
                if (now - blind.at <= BLIND_SECONDS) {
                    inFlight += blind.steps;
                }
            }
        }
        Iterator<Blind> iterator = mRecent.iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().at > BLIND_SECONDS) {
                iterator.remove();
            }
        }
        int recent = 0;
        for (Blind blind : mRecent) {
            recent += blind.steps;
        }
        // Each step counts as at least 6 rows, with rows per step cut to a whole number. Example:
        // 2 steps at 3 rows a step give 12.
        int most = Math.max(Math.abs(inFlight), recent) * (int) Math.max(mRowsPerStep, ROWS_A_STEP_AT_LEAST);
        if (inFlight == 0) {
            if (recent == 0) {
                return new int[]{0, 0};
            }
            // With nothing in flight, a recent write still expects 6 rows in its direction.
            return new int[]{mLastWay * 6, mLastWay * most};
        }
        return new int[]{(int) mRowsPerStep * inFlight, (inFlight > 0 ? 1 : -1) * most};
    }

    /** A repaint moved the screen by {@code signed} rows at time {@code now}. */
    public void landed(int signed, double now) {
        mDead = 0;
        // At the end after the lift, the target follows the answer so the screen is not pulled
        // back.
        if (mHasEnd && !mFingerDown) {
            mTarget = mShown + signed;
        }
        mHasEnd = false;
        mRowsThisRun += Math.abs(signed);
        if (!Double.isNaN(mWriteForTrip)) {
            // Smoothed with weight 0.3 on the new trip: 0.1 seconds before and 0.2 measured give
            // 0.13.
            mTrip = mTrip * 0.7 + (now - mWriteForTrip) * 0.3;
            mWriteForTrip = Double.NaN;
        }
        mLastLanded = now;
        if (!mFollowing) {
            /** First answer after steps sent blind: learn the rows per step if
             * no repaint has told it yet, and take up following again. */
            int explained = 0;
            for (Blind b : mBlind) {
                explained += b.steps;
            }
            int steps = explained;
            double told = mRowsPerStep;
            // Rows per step are learned only before any repaint has told them, and only when the
            // move exceeds the steps: 10 rows for 3 steps gives 4.
            if (!mHasToldARepaint && Math.abs(signed) > Math.abs(steps) && steps != 0) {
                mRowsPerStep = Math.ceil(Math.abs(signed) / (double) Math.abs(steps));
            }
            // Blind steps the repaint did not account for are taken back from the shown rows and
            // kept in flight. Example: 3 steps of 3 rows against 6 rows answered leaves 1 step. The
            // blind steps were shown at the rows per step told before, the answered ones count at
            // the learned one: 2 steps shown as 6 rows against 8 answered show 8.
            steps -= (int) Math.rint(signed / mRowsPerStep);
            mShown -= (int) Math.rint(explained * told - (explained - steps) * mRowsPerStep);
            mInFlight = steps;
            mBlind.clear();
            mFollowing = true;
            mHasToldARepaint = true;
            mDisplaced = 0;
            return;
        }
        mHasToldARepaint = true;
        /** Steps answered, in whole steps. */
        int carried = (int) Math.ceil(Math.abs(signed) / mRowsPerStep);
        mShown += signed;
        mDisplaced -= signed;
        int eaten = Math.min(Math.abs(mInFlight), carried);
        mInFlight -= mInFlight > 0 ? eaten : -eaten;
        // An answer against the direction in flight drops what is in flight.
        if (signed != 0 && mInFlight != 0 && (signed > 0) != (mInFlight > 0)) {
            mInFlight = 0;
        }
    }

    /** Repaints cannot tell how the screen moved: stop following and count what
     * is in flight as shown. */
    public void cantTell() {
        mHasToldARepaint = true;
        mFollowing = false;
        mDisplaced = 0;
        mPending = 0;
        if (mInFlight != 0) {
            mShown += (int) Math.rint(mInFlight * mRowsPerStep);
            // Kept as blind so the next answer can be matched against these steps; the time is
            // zero when no write is known.
            mBlind.add(new Blind(Double.isNaN(mLastWrite) ? 0 : mLastWrite, mInFlight));
            mInFlight = 0;
        }
        mHasEnd = false;
    }

    /** Rows per step learned from this run, or the current guess. */
    public double learned() {
        // Needs at least 6 steps written, some rows answered, and following, and is never below
        // one row: 20 rows over 6 steps gives 3.
        if (mStepsThisRun >= 6 && mRowsThisRun != 0 && mFollowing) {
            return Math.max(1, Math.rint(mRowsThisRun / (double) mStepsThisRun));
        }
        return mRowsPerStep;
    }

    public boolean wantsFrames() {
        if (!mFingerDown || mFlinging || mInFlight != 0 || mPending != 0) {
            return true;
        }
        if (mFollowing && Math.abs(wantedDisplacement() - mDisplaced) >= 0.001) {
            return true;
        }
        /** A whole step is still left to write. */
        return !mHasEnd && (int) ((mTarget - mShown) / mRowsPerStep) != 0;
    }

    public boolean atRest() {
        // The target is compared exactly, so it must have settled on a whole row.
        return !mFingerDown && !mFlinging && !Double.isNaN(mLiftedAt) && mInFlight == 0
                && mPending == 0 && mShown == mTarget && Math.abs(mDisplaced) < 0.001;
    }

}
