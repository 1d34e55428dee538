// Replacement for the kankan android-wheel library, which no registry serves: only the members this app calls.
package com.kankan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.kankan.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: the adapter's item views are stacked as children, the current one centred
 * between two lines. Dragging moves the items; releasing flings, then settles on the nearest item.
 */
public class WheelView extends ViewGroup {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final int touchSlop;
    private final float density;
    private WheelViewAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private int rowHeight = 1;
    // Pixels the items are moved down from their resting place.
    private int offset;
    private boolean dirty = true;
    private boolean scrolling;
    private VelocityTracker velocity;
    private float downY;
    private float lastTouchY;
    private int lastScrollerY;

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                moveBy(y - lastScrollerY);
                lastScrollerY = y;
                postDelayed(this, 16);
            } else if (offset != 0) {
                lastScrollerY = 0;
                scroller.startScroll(0, 0, 0, -offset, 150);
                postDelayed(this, 16);
            } else if (scrolling) {
                scrolling = false;
                for (OnWheelScrollListener l : scrollingListeners) {
                    l.onScrollingFinished(WheelView.this);
                }
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFFC8C8C8);
        linePaint.setStrokeWidth(Math.max(1f, density));
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        removeAllViewsInLayout();
        offset = 0;
        currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
        refresh();
    }

    /** Rows shown when the height is not fixed by the layout (at least one). */
    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes are clamped to the first or last item, and with no adapter the index is
     * still stored (a negative one as 0). The library's non-cyclic wheel ignores such calls and
     * keeps its current item.
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count > 0) {
            index = Math.max(0, Math.min(index, count - 1));
        }
        scroller.forceFinished(true);
        offset = 0;
        changeItem(Math.max(0, index));
        refresh();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void refresh() {
        dirty = true;
        requestLayout();
        invalidate();
    }

    private void changeItem(int item) {
        if (item == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = item;
        for (OnWheelChangedListener l : changingListeners) {
            l.onChanged(this, old, item);
        }
    }

    private void moveBy(int dy) {
        int count = itemsCount();
        int item = currentItem;
        offset += dy;
        while (offset > rowHeight / 2 && item > 0) {
            item--;
            offset -= rowHeight;
        }
        while (offset < -rowHeight / 2 && item < count - 1) {
            item++;
            offset += rowHeight;
        }
        // Movement always stops at the first and last item, because this stub has no cyclic mode.
        // The library's wheel can wrap around when set to cyclic.
        if ((item == 0 && offset > 0) || (item >= count - 1 && offset < 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        changeItem(item);
        refresh();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int itemWidth = 0;
        int itemHeight = 0;
        int count = itemsCount();
        for (int index : new int[] {0, count - 1}) {
            View v = count > 0 ? adapter.getItem(index, null, this) : null;
            if (v != null) {
                v.measure(unspecified, unspecified);
                itemWidth = Math.max(itemWidth, v.getMeasuredWidth());
                itemHeight = Math.max(itemHeight, v.getMeasuredHeight());
            }
        }
        rowHeight = Math.max(1, itemHeight + (int) (12 * density));
        int w = itemWidth + (int) (24 * density) + getPaddingLeft() + getPaddingRight();
        int h = rowHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private int centreTop() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - rowHeight) / 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
        if (!changed && !dirty) {
            // A child asked for a new layout: place it again where it is.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                v.measure(widthSpec, heightSpec);
                v.layout(getPaddingLeft(), v.getTop(), getPaddingLeft() + width, v.getTop() + rowHeight);
            }
            return;
        }
        dirty = false;
        List<View> cache = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            cache.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = itemsCount();
        int top = centreTop() + offset;
        int first = currentItem - top / rowHeight - 1;
        int last = currentItem + (getHeight() - top) / rowHeight + 1;
        for (int index = Math.max(0, first); index <= last && index < count; index++) {
            View v = adapter.getItem(index, cache.isEmpty() ? null : cache.remove(0), this);
            if (v == null) {
                continue;
            }
            int y = top + (index - currentItem) * rowHeight;
            addViewInLayout(v, -1, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight), true);
            v.measure(widthSpec, heightSpec);
            v.layout(getPaddingLeft(), y, getPaddingLeft() + width, y + rowHeight);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float top = centreTop();
        // Only two lines mark the centre row here. The library's wheel draws a centre-row drawable
        // and shading at the top and bottom instead.
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch catches a wheel that is still moving.
                removeCallbacks(animator);
                scroller.forceFinished(true);
                downY = event.getY();
                lastTouchY = downY;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!scrolling && Math.abs(y - downY) > touchSlop) {
                    scrolling = true;
                    for (OnWheelScrollListener l : scrollingListeners) {
                        l.onScrollingStarted(this);
                    }
                }
                if (scrolling) {
                    int dy = (int) (y - lastTouchY);
                    lastTouchY += dy;
                    moveBy(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    velocity.computeCurrentVelocity(1000);
                    int vy = event.getActionMasked() == MotionEvent.ACTION_UP ? (int) velocity.getYVelocity() : 0;
                    lastScrollerY = 0;
                    scroller.fling(0, 0, 0, vy, 0, 0, -1000000, 1000000);
                    post(animator);
                }
                velocity.recycle();
                velocity = null;
                break;
            default:
                break;
        }
        return true;
    }
}
