package com.yh.album.views.recyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that reports each scroll and calls onBottom when the list can't scroll further
 * in the direction it was scrolled.
 */
public abstract class OnRcvScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        onScrolled(dx, dy);
        // Only scrolling forward counts, so stopping at the top never calls onBottom. It can fire
        // again on each further scroll step at the end.
        if ((dy > 0 && !recyclerView.canScrollVertically(1))
                || (dx > 0 && !recyclerView.canScrollHorizontally(1))) {
            onBottom();
        }
    }

    /**
     * Does nothing by default. Override it to see every scroll.
     */
    public void onScrolled(int dx, int dy) {
    }

    public abstract void onBottom();
}
