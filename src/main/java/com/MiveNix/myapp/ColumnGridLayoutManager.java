package com.MiveNix.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that, in landscape, chooses the column count whose column width comes closest to the
 * portrait column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Tracks the last span count set through setSpanCount: the portrait count that the landscape
     * count is computed from, which is set through super.setSpanCount and not stored here.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        // Width and orientation are only usable once attached, so the span count is recomputed
        // here.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null)
            return columnCount;

        // A width of 0 means no layout has happened yet. The count is returned unchanged for now
        // and fixed by the listener after layout.
        if (recyclerView.getWidth() == 0) {
            // schedule a layout update after recycler view's width is set,
            // it will recalculate span count after layout
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            if (ThemeResolver.isLandscape(context)) {
                // pick the column count whose column width is closest to the portrait column width
                final int screenWidth = recyclerView.getWidth();
                final int idealWidth = ThemeResolver.getVerticalScreenPixels(context) / columnCount;
                int smallestDiff = Integer.MAX_VALUE;
                int newColumnCount = columnCount;
                int previousDiff = Integer.MAX_VALUE;

                // At most nine counts are tried, stopping once the difference starts to grow. For
                // example, with width 1920, idealWidth 360 and columnCount 3, the widths are 640,
                // 480, 384 and 320. The differences are 280, 120, 24 and 40, so 5 columns are
                // chosen.
                for (int maxColumns = columnCount; maxColumns < columnCount + 9; ++maxColumns) {
                    int newWidth = screenWidth / maxColumns;
                    int diff = Math.abs(newWidth - idealWidth);
                    if (diff < smallestDiff) {
                        smallestDiff = diff;
                        newColumnCount = maxColumns;
                    } else if (diff > previousDiff)
                        break;

                    previousDiff = diff;
                }

                return newColumnCount;
            }
        }

        return columnCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // recyclerView's width must have been set by now - remove the listener
            // Before API 16 the removal method had the older name. Removing the listener first
            // makes it fire only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // re-layout to adjust span count
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Uses the outer manager's columnCount and the width set by this layout.
            if (layoutManager == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
            else
                layoutManager.setSpanCount(computeSpanCount(columnCount));
        }

    }

}
