package com.termux.view;

/** A fling decelerating by a constant ratio per millisecond. */
public final class Fling {

    /** Share of the velocity kept per millisecond. */
    public static final double RATE = 0.995;

    private final float mStopped;
    private float mVelocity;

    public Fling(float velocityPerSecond, float stoppingPerSecond) {
        mVelocity = velocityPerSecond;
        mStopped = stoppingPerSecond;
    }

    public boolean finished() {
        return Math.abs(mVelocity) < mStopped;
    }

    /** The distance covered over {@code seconds}, integrated from the curve so
     * that its total does not depend on how the time is split. */
    public float advance(double seconds) {
        if (finished() || seconds <= 0) {
            return 0;
        }
        double remaining = mVelocity * Math.pow(RATE, seconds * 1000);
        // The velocity curve integrated over the time, with the velocity per second and the ratio
        // per millisecond. Since the negative log of RATE is about 0.005, a whole fling covers
        // about a fifth of its starting velocity.
        double distance = (mVelocity - remaining) / -Math.log(RATE) / 1000;
        mVelocity = (float) remaining;
        return (float) distance;
    }

}
