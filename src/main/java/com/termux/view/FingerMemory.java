package com.termux.view;

/** A remembered band of rows, and the learned rows per scroll step. */
public final class FingerMemory {

    /** Both zero while no band is remembered. */
    private int mTop, mBottom;
    /** Learned screen rows for one scroll step. */
    public double rowsPerStep;

    public FingerMemory(double rowsPerStep) {
        this.rowsPerStep = rowsPerStep;
    }

    /**
     * A band exists only when bottom lies strictly below top, so an empty or reversed band counts
     * as none.
     */
    public boolean hasBand() { return mBottom > mTop; }

    public int top() { return mTop; }

    public int bottom() { return mBottom; }

    public void band(int top, int bottom) {
        mTop = top;
        mBottom = bottom;
    }

    public void forgetBand() {
        mTop = 0;
        mBottom = 0;
    }

}
