package com.ralvetor.islam2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@code GridLayoutManager} for {@code RecyclerView} instances that picks its
 * span count from the width of the attached {@code RecyclerView}.
 * <p/>
 * This class uses a global layout listener to determine when the
 * {@code RecyclerView} has been laid out after being attached to a
 * window, and uses its width to determine the span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, cleared on detach, so this manager does not keep a detached RecyclerView
     * alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Dynamically determines the span count for this layout manager to take
     * on based on the actual width of the attached {@code RecyclerView}.
     *
     * @param defaultSpanCount
     *         the default span count to be used in
     *         case the recycler view is not yet
     *         known or laid out.
     *
     * @return the span count that will be set for the
     * internal grid layout manager.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();

        //defer setting the default span count until we
        //can determine the recycler view width.
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        //if the width is not yet determined, then we do not
        //do the span count determination yet.
        if (recyclerView.getWidth() == 0) {
            //use a global layout listener to determine when the
            //width is updated.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));

            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        // Only landscape adapts the span count; otherwise the default is returned unchanged.
        if (ScreenUtils.isLandscape(context)) {
            int containerWidth = recyclerView.getWidth();

            //the column width aimed for: the screen width divided by the default span count.
            int targetColWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;

            int index = 0;
            int bestWidthDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int prevWidthDiff = Integer.MAX_VALUE;

            //try span counts upwards from the default one and keep the one whose
            //column width is closest to the target, stopping once the difference grows.
            while (index < 9) {
                int candidateSpanCount = defaultSpanCount + index;
                int currWidthDiff = Math.abs(containerWidth / candidateSpanCount - targetColWidth);

                if (currWidthDiff < bestWidthDiff) {
                    bestSpanCount = candidateSpanCount;
                    bestWidthDiff = currWidthDiff;
                } else if (currWidthDiff > prevWidthDiff) {
                    return bestSpanCount;
                }

                index++;
                prevWidthDiff = currWidthDiff;
            }

            return bestSpanCount;
        }

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Each recompute starts its search and its target width from the count given at
        // construction, not from the last count set.
        int spanCount = computeSpanCount(this.defaultSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16, the removal method was named removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.defaultSpanCount);

            // When the layout manager is this class, its setSpanCount override keeps the spanCount
            // field in sync.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(spanCount);
        }
    }
}
