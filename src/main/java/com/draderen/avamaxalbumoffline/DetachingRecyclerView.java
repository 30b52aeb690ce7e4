/*
 * A RecyclerView that can be inflated from layout XML through the framework constructors and
 * otherwise behaves as usual, except that it clears its adapter when it leaves the window.
 */
package com.draderen.avamaxalbumoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach; passing true also removes and recycles the
        // current item views, so none are left attached once the adapter is cleared.
        swapAdapter(null, true);
    }
}
