/*
 * Maps between list positions, which include divider rows, and cursor positions, which count only
 * items. Each call to the package-level addDivider records a divider row and a TreeMap entry. The
 * entry's key is the first list position of a run, and its value holds the run's last position and
 * the number to subtract. getCursorPosition finds the run with floorEntry. Divider objects are
 * keyed by the position recorded by the previous call, and generateDivPositions must run after the
 * last add to publish the sorted positions.
 */
package com.sonyericsson.album.divider;

import android.util.SparseArray;

import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A helper that mainly presents a DividerHandler interface. The class uses an TreeMap and a Set for
 * storing divider positions.
 */
class DividerHelper implements DividerHandler {

    private final TreeMap<Integer, Range> mIntervalTree = new TreeMap<Integer, Range>();
    private final Set<Integer> mDivPosSet = new HashSet<Integer>();
    private final SparseArray<Divider> mDividers = new SparseArray<Divider>();
    private int[] mDivPosArray = new int[0];
    private int mPreviousPos = -1;
    private int mCurrentDividerKey = 0;

    /**
     * Create an empty helper.
     */
    protected DividerHelper() {
    }

    /**
     * Example: a first call with ix 0 puts a divider at list 0 and a range 0..0 with offset 0. A
     * second call with ix 15 puts a divider at list 16 and a range 1..16 with offset 1, so list 5
     * maps to cursor 4.
     */
    void addDivider(final int ix, final boolean last) {

        // the item index plus number of dividers (works only if added in order)
        int dividerPos = ix + mDivPosSet.size();

        // The last call adds no divider row, but it still closes the final range, using the full
        // divider count as the offset.
        if (!last) {
            mDivPosSet.add(dividerPos);
        }

        int lower = mPreviousPos + 1;
        int val = last ? mDivPosSet.size() : mDivPosSet.size() - 1;
        int upper = ix + val;
        mIntervalTree.put(lower, new Range(upper, val));
        mPreviousPos = upper;
        mCurrentDividerKey = dividerPos;
    }

    void addDivider(final Divider divider, final int ix) {
        // Stores the divider under the position recorded by the previous call (0 before any call),
        // not under the row this call adds.
        mDividers.put(mCurrentDividerKey, divider);
        addDivider(ix, false);
    }


    void addDivider(final Divider divider, final int ix, final boolean last) {
        mDividers.put(mCurrentDividerKey, divider);
        addDivider(ix, last);
    }

    @Override
    public Divider getDivider(final int pos) {
        return mDividers.get(pos);
    }

    @Override
    public boolean isDivider(final int pos) {
        return mDivPosSet.contains(pos);
    }

    @Override
    public int getNoOfDividers() {
        return mDivPosSet.size();
    }

    @Override
    public int getCursorPosition(final int ix) {
        Range r;
        Map.Entry<Integer, Range> es = mIntervalTree.floorEntry(ix);
        if (es == null) {
            // No interval starts at or below ix
            return ix - 1;
        }
        r = es.getValue();
        if (ix <= r.mUpper) {
            int val = ix - r.mValue;
            if (val >= 0) {
                return val;
            }
        }

        Logger.w("Could not find cursor pos: ix: " + ix + ", upper range: " + r.mUpper);
        Logger.d("Cursor position not found. Is ix pointing to a divider? " + isDivider(ix));

        return DividerHandler.POSITION_INVALID;
    }

    void generateDivPositions() {
        List<Integer> divs = new ArrayList<Integer>(mDivPosSet);
        Collections.sort(divs);
        int j = 0;
        int[] divpos = new int[divs.size()];
        for (Iterator<Integer> i = divs.iterator(); i.hasNext();) {
            int x = i.next();
            divpos[j++] = x;
        }
        // Until this runs, getDividerPositions returns the initial empty array or an older
        // snapshot.
        mDivPosArray = divpos;
    }

    @Override
    public int[] getDividerPositions() {
        return mDivPosArray;
    }

    @Override
    public boolean isFinished() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addDivider(final long date, final int pos, final boolean last) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoadSign(final int pos) {
        // A road sign is the row just after a divider.
        return isDivider(pos - 1);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private static class Range {
        private final int mUpper;
        private final int mValue;

        Range(final int upper, final int value) {
            mUpper = upper;
            mValue = value;
        }
    }
}
