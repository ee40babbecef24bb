package com.mivavan.app478937;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} implementation that dynamically sets the number of columns
 * to be used in the grid view based on the desired number of grid columns and
 * the width of the grid view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The declared number of columns for the grid view.
     */
    protected int spanCount;
    /**
     * A weak reference to the RecyclerView displaying the views using this grid layout manager.
     * If it refers to null, no RecyclerView is currently known to be using this grid layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the number of columns to be used in the grid view based on the
     * desired number of grid columns and the width of the grid view.
     */
    protected final int calculateSpanCount(final int initialSpanCount) {
        int newSpanCount = initialSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // the RecyclerView hasn't been laid out yet. register a listener to
            // update the span count when it has been, and return the initial span count for now
            SpanCountLayoutListener layoutListener = new SpanCountLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            return newSpanCount;
        }

        Context c = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(c)) {
            // try span counts from the initial value up to eight more, and use the one whose
            // item width is closest to the targeted item width.  stop as soon as the distance
            // from the targeted width starts growing again.
            int displayWidth = recyclerView.getWidth(); // the width of the RecyclerView
            // The reference width divided by the declared column count gives the target item
            // width. Example: 1200 / 3 = 400 px per item.
            int targetedMaxItemWidth = ThemeUtils.getGridReferenceWidth(c) / newSpanCount;
            int bestSpanCount = newSpanCount;
            int smallestDistanceFromMaxItemWidth = Integer.MAX_VALUE;
            int previousDistanceFromMaxItemWidth = smallestDistanceFromMaxItemWidth;

            // Tries column counts from the initial value up to initial + 8. Example: width 1000,
            // target 400: 3 gives 333 (distance 67), 4 gives 250 (distance 150), which is worse,
            // so the loop stops and keeps 3.
            for (int i = 0; i < 9; i++) {
                int targetSpanCount = initialSpanCount + i;
                // Integer division; an initial span count of 0 would divide by zero here.
                int itemWidth = displayWidth / targetSpanCount;
                int distanceFromMaxItemWidth = Math.abs(itemWidth - targetedMaxItemWidth);
                if (distanceFromMaxItemWidth < smallestDistanceFromMaxItemWidth) {
                    bestSpanCount = targetSpanCount;
                    smallestDistanceFromMaxItemWidth = distanceFromMaxItemWidth;
                } else if (distanceFromMaxItemWidth > previousDistanceFromMaxItemWidth) {
                    // seems like we hit a minimum
                    break;
                }
                previousDistanceFromMaxItemWidth = distanceFromMaxItemWidth;
            }
            newSpanCount = bestSpanCount;
        } else {
            recyclerView.getWidth();
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // spanCount was set by the constructor through the overridden setSpanCount, so it holds
        // the declared count.
        applySpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Every declared count is recorded; calculated counts are applied through applySpanCount,
        // so a later recalculation starts from the declared count.
        this.spanCount = spanCount;
    }

    private void applySpanCount(int count) {
        super.setSpanCount(count);
    }

    /**
     * This class listens for changes to the layout state of a view in order to set
     * the number of columns to be used in a grid view dynamically based on the width of
     * the view.  It's only used if the size of the view is not known at the time the
     * {@link ViewTreeObserver#addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener)}
     * method is called.
     */
    protected final class SpanCountLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The view to be observed for layout state changes.
         */
        private RecyclerView recyclerView;

        /**
         * Constructor
         *
         * @param recyclerView The view to be observed for layout state changes.
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // the size of the view has changed.  remove the layout listener and update the number of columns
            // in the grid.
            View view = recyclerView;
            // Before Jelly Bean only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Runs once per registration because the listener removes itself first; if the width
            // is still 0 the recalculation registers a new listener.
            applySpanCount(calculateSpanCount(spanCount));
        }
    }
}
