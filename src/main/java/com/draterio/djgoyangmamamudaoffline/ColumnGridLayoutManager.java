/*
 * Widens the grid on tablets so each column's width stays near a reference width. The caller's
 * span count is kept as a base, and attaching to a RecyclerView computes and applies an adjusted
 * count from the view's width. If the view has no width yet, a one-shot layout listener repeats
 * the computation after layout.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Set on attach and cleared on detach; while it is empty, computeSpanCount returns the base
     * count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
            return baseSpanCount;

        // The width is zero before the first layout, so the base count is used for now and
        // replaced once layout finishes.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(rv));
            return baseSpanCount;
        }

        Context context = rv.getContext();

        if (DisplayUtils.isTablet(context)) {
            int  span=baseSpanCount;
            int         spanWidth    = DisplayUtils.getReferenceWidth(context) / baseSpanCount;
            // Example: base 2 with a reference width of 1200 targets 600 per column. An 1800-wide
            // view tries 2 columns (900, diff 300), then 3 (600, diff 0), then 4 (450, diff 150).
            // That is worse, so the loop ends and 3 is returned. Candidates run from the base to
            // the base plus eight.
            int bestValue = Integer.MAX_VALUE;
            int lastValue = bestValue;
            // pick the span count whose column width is closest to the reference column width
            for (int i = 0; i < 9; ++i) {
                int adjCount = baseSpanCount + i;
                int adjSpanWidth  = rv.getWidth() / adjCount;
                int diff          = Math.abs(adjSpanWidth - spanWidth);
                if (diff < bestValue)
                    span = adjCount;
                else if (diff > lastValue)
                    break;
                bestValue = diff;
                lastValue = diff;
            }
            return span;
        } else {
            return baseSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        // Calls super directly so the computed count is applied without replacing the stored base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Records the caller's count as the base for later recomputation; internal updates bypass this
     * override.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so it runs once; before Jelly Bean only the older
            // removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;
    }

}
