/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks.
 * onInterceptTouchEvent finds the child under each touch and feeds the event to a GestureDetector.
 * A tap-up is reported there as a click, while a long press is reported from the detector's own
 * callback, which looks up the child again from the press coordinates. Both pass the adapter
 * position of the child view.
 */
package com.beldario.appid1028.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Item click listener for Recycler View
 *
 */

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickListener listener;
    GestureDetector gestureDetector;

    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public RecyclerTouchListener(final Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the finger-up
                // of a tap, which is the signal onInterceptTouchEvent uses to fire onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null && RecyclerTouchListener.this.listener != null) {
                    // The position passed may be RecyclerView.NO_POSITION (-1) when the view has
                    // no current adapter position.
                    RecyclerTouchListener.this.listener.onItemLongClick(view, recyclerView.getChildAdapterPosition(view));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Events reach the detector only while a child is under the finger and a listener is set,
        // so a long press has to start on an item to be detected.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            // Returning true claims the touch stream for this listener, so child views get a
            // cancel event instead of the tap.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
