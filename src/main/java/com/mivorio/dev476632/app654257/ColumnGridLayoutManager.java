/*
 * Grid layout manager that, once attached to a RecyclerView, can replace the requested column
 * count with one fitted to the view's width when ScreenMetrics reports an adaptive grid. The
 * requested count is kept and used as the base for every recomputation. If the view has no width
 * yet, a one-shot layout listener recomputes after the next layout pass.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Empty until onAttachedToWindow and again after onDetachedFromWindow, so computeSpanCount
     * then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * The constructor's span count; recomputation starts from it rather than from the current,
     * possibly adjusted, span count.
     */
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.spanCount = spanCount;
    }


    /**
     * With adaptive grids, counts from spanCount up to spanCount+8 are tried, e.g. spanCount 2,
     * target column 300, width 1000: 2 gives 500 (diff 200), 3 gives 333 (diff 33), 4 gives 250
     * (diff 50, growing), so 3 is returned.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView rv = recyclerView.get();
        if(rv == null) {
            return spanCount;
        }

        int viewWidth = rv.getWidth();

        // A zero width means the view is not measured yet; the base count is used now and the
        // listener recomputes after layout.
        if(viewWidth == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return spanCount;
        }

        Context context = rv.getContext();

        if (ScreenMetrics.isAdaptiveGrid(context)) {
            int targetColumnWidth = ScreenMetrics.getTargetGridWidth(context) / spanCount;

            int bestSpanCount = spanCount;
            int minWidthDiff = Integer.MAX_VALUE;
            int lastWidthDiff = Integer.MAX_VALUE;

            // Try span counts from spanCount upwards and pick the one whose column width is
            // closest to the target; stop as soon as the difference starts growing again.
            for (int i = 0; i < 9; ++i) {
                int newSpanCount = spanCount + i;
                int justifiedColumnWidth = viewWidth / (spanCount + i);
                int newWidthDiff = Math.abs(justifiedColumnWidth - targetColumnWidth);

                if (newWidthDiff < minWidthDiff) {
                    // new minimum found: set it as the best answer so far
                    minWidthDiff = newWidthDiff;
                    bestSpanCount = newSpanCount;
                } else if (newWidthDiff > lastWidthDiff) {
                    // the difference is growing again, so the best one has been found
                    return bestSpanCount;
                }

                lastWidthDiff = newWidthDiff;
            }

            return bestSpanCount;
        } else {
            return spanCount;
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }


    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it recomputes only once; before Jelly Bean only
            // the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
            gridLayoutManager.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
