/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks. It feeds intercepted
 * events to a GestureDetector and reports a tap from onInterceptTouchEvent. Long presses are
 * reported from the detector's own callback. In both cases the child under the touch is looked up,
 * and only positions other than NO_POSITION are passed on.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's children into item clicks with the child's
 * adapter position. Touches outside any child are ignored.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnRecyclerItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnRecyclerItemClickListener listener) {
        mListener = listener;
        // The RecyclerView is captured here because the long-press callback receives only the
        // MotionEvent.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report true on the finger-up of
                // a plain tap, which is what triggers onItemClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A child that is being removed or not yet bound has NO_POSITION and is skipped.
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION && mListener != null) {
                    mListener.onItemLongClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector only sees events that land on a child, so a gesture that starts in empty
        // space never produces a tap.
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
                // Intercepting the finished tap keeps the child from also handling it; the rest of
                // the gesture then goes to the empty onTouchEvent.
                return true;
            }
        }
        // Returning false leaves scrolling and the children's own touch handling untouched.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
