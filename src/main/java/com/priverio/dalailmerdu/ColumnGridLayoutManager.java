package com.priverio.dalailmerdu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager which adapts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int requestedSpanCount;
    /**
     * Weak, so the manager does not keep a RecyclerView alive; it is null while detached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The caller's count is the base of every computation; computed counts bypass this method.
        this.requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        // Recalculate span count each time this LayoutManager is attached to the RecyclerView
        super.setSpanCount(this.computeSpanCount(this.requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Picks the span count whose column width is closest to the preferred column width.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        final RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return requestedSpanCount;
        }
        // Width is 0 before the first layout. The listener recomputes once the real width is
        // known.
        if (view.getWidth() == 0) {
            // The view hasn't been layed out yet,
            // try again once the view is layed out
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return requestedSpanCount;
        }
        Context context = view.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int viewportWidth = view.getWidth();
            // requestedSpanCount must be positive; 0 divides by zero here. Example: screen 1200 px
            // and 3 requested give a target of 400. With a 1000 px view, 3 columns are 333 px (off
            // by 67) and 4 are 250 px (off by 150), so the loop stops at 3.
            final int estimatedMinimumCellWidth =
                    DisplayUtils.getScreenWidth(context)
                            /
                            requestedSpanCount;
            int optimalSpanCount = requestedSpanCount;
            int optimalSpacing = Integer.MAX_VALUE;
            int previousSpacing = Integer.MAX_VALUE;
            // Tries at most 9 counts and never fewer columns than requested.
            for (int numberOfColumns = requestedSpanCount; numberOfColumns < requestedSpanCount + 9; numberOfColumns++) {
                final int cellWidth = viewportWidth / numberOfColumns;
                final int currentSpacing = Math.abs(cellWidth - estimatedMinimumCellWidth);
                if (currentSpacing < optimalSpacing) {
                    optimalSpanCount = numberOfColumns;
                    optimalSpacing = currentSpacing;
                }
                // If the new spacing just got worse compared to the previous one
                // when increasing the span count,
                // we found the optimal value, stop here.
                else if (currentSpacing > previousSpacing) {
                    break;
                }
                previousSpacing = currentSpacing;
            }
            return optimalSpanCount;
        }
        else {
            return requestedSpanCount;
        }
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Recalculate span count based on the actual dimensions of the RecyclerView
            final View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. The listener removes itself so
            // it fires once; computeSpanCount adds a new one if the width is still 0.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.requestedSpanCount));
        }
    }
}
