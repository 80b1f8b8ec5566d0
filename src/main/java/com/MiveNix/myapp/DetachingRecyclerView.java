/*
 * A RecyclerView whose three constructors only pass through to the platform, with all of its own
 * behaviour in the detach hook.
 */
package com.MiveNix.myapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, and the call runs after
        // super so the base detach finishes first.
        swapAdapter(null, true);
    }
}
