/*
 * Shows a window of rows centred on the current item and turns vertical drags into item changes.
 * showItems rebuilds every child from the adapter on each change, using blank views for indices
 * outside the data. A drag is measured from the press point and the item at the press, so the
 * result depends on the total distance moved. Listeners hear one start on the first move and one
 * finish on up or cancel.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A vertical wheel of text items: dragged up or down it turns one item per row height; the middle row is the current item.
 */
public class WheelView extends LinearLayout {
    private ListAdapter adapter;
    /**
     * The loop covers current - n/2 through current + n/2, so an even count such as 4 still yields
     * 5 rows.
     */
    private int visibleItems = 5;
    private int currentItem;
    private final ArrayList<WheelChangedListener> listeners = new ArrayList<>();
    private float startY;
    private int startItem;
    private boolean scrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        showItems();
    }

    public void setViewAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        showItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index, boolean animated) {
        currentItem = index;
        showItems();
    }

    public void addScrollingListener(WheelChangedListener listener) {
        listeners.add(listener);
    }

    private void showItems() {
        removeAllViews();
        if (adapter == null)
            return;
        // With 5 visible rows and current item 0, i runs from -2 to 2, giving two blank rows above
        // item 0 so it sits in the middle.
        for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
            View item = i >= 0 && i < adapter.getCount() ? adapter.getView(i, null, this) : new View(getContext());
            // A height of 0 with weight 1 shares the wheel's height equally among the rows.
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                startItem = currentItem;
                // Returning true on the press claims the gesture, so the later move and up events
                // reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (WheelChangedListener l : listeners)
                        l.onScrollingStarted(this);
                }
                // The max(1, ...) keeps the division valid before layout. At 250 px and 5 rows a
                // row is 50 px, and a 120 px upward drag gives round(2.4) = 2 items forward.
                int rowHeight = Math.max(1, getHeight() / visibleItems);
                int item = startItem + Math.round((startY - event.getY()) / rowHeight);
                // The result is clamped to the adapter's range, so a drag past either end stops at
                // the first or last item.
                item = Math.max(0, Math.min(adapter.getCount() - 1, item));
                // The rows are rebuilt only when the item actually changes, not on every move
                // event.
                if (item != currentItem)
                    setCurrentItem(item, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (WheelChangedListener l : listeners)
                        l.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
