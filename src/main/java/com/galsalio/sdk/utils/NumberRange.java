/*
 * Keeps a union of closed float intervals as one sorted list of start and end bounds. Each add
 * appends bounds and calls merge, which sorts them and sweeps with a nesting counter, keeping only
 * the outermost start and end of each overlapping group. After merge the list alternates start and
 * end, which lets contains and dist read it in pairs.
 */
package com.galsalio.sdk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NumberRange {
    /**
     * After each merge, even indices are starts and odd indices are ends, ascending and
     * non-overlapping.
     */
    private List<RangeBound> bounds = new ArrayList<RangeBound>();

    public NumberRange() {
    }

    public NumberRange(float x, float y) {
        add(x,y);
    }

    public void add(float x, float y) {
        // The end must exceed the start; equal or reversed bounds add nothing.
        if (!(y<=x)) {
            bounds.add(new RangeBound(x, true));
            bounds.add(new RangeBound(y, false));
            merge();
        }
    }

    public boolean contains(float x) {
        // Endpoints are inclusive. For example, with ranges [0,1] and [3,5], contains(3) is true
        // and contains(2) is false.
        for (int i=0; i<bounds.size()-1; i+=2) {
            float x0 = bounds.get(i).x;
            float x1 = bounds.get(i+1).x;
            if (x>=x0 && x<=x1) return true;
        }
        return false;
    }


    /**
     * Returns 0 inside a range, the distance to the nearer edge inside a gap, and the distance to
     * the outer end beyond the span. With [0,1] and [3,5]: dist(2)=1, dist(1.5)=0.5, dist(7)=2.
     */
    public float dist(float x) {
        if (bounds.size()==0) return 0;

        int n = bounds.size();
        float x0 = bounds.get(0).x;
        float x1 = bounds.get(n-1).x;

        float dMin = 0;
        if (x<x0) dMin = x0-x;
        if (x>x1) dMin = x-x1;

        for (int i=1; i<n-1; i+=2) {
            x0 = bounds.get(i).x;
            x1 = bounds.get(i+1).x;
            if (x>x0 && x<x1) {
                dMin = x-x0;
                dMin = Math.min(dMin, x1-x);
            }
        }
        return dMin;
    }

    /**
     * Copies the other range's bound references into this list and re-merges; only this list is
     * sorted.
     */
    public void add(NumberRange range) {
        bounds.addAll(range.bounds);
        merge();
    }

    /**
     * A start is kept only when the count was 0, and an end only when the count returns to 0. For
     * [0,1] plus [1,2], the sorted bounds 0s,1s,1e,2e leave 0s and 2e, giving [0,2].
     */
    private void merge() {
        Collections.sort(bounds);

        int count = 0;
        Iterator<RangeBound> it = bounds.iterator();
        while (it.hasNext()) {
            RangeBound b = it.next();
            if (b.isStart) {
                if (count!=0) it.remove();
                count++;
            } else {
                count--;
                if (count!=0) it.remove();
            }
        }
    }

    private static class RangeBound implements Comparable<RangeBound> {
        public float x;
        public boolean isStart;

        private RangeBound(float x, boolean isStart) {
            this.x = x;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(RangeBound another) {
            // At equal x a start sorts before an end, so touching ranges merge instead of leaving
            // a zero-width gap.
            int i = Float.compare(x, another.x);
            if (i==0) {
                if (isStart==another.isStart) i=0;
                else if (isStart) i=-1;
                else i=1;
            }
            return i;
        }
    }

}
