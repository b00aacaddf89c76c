/*
 * RecyclerView that drops its adapter whenever it leaves the window, so a detached list no longer
 * holds the adapter or its existing views.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // super runs first so the base class finishes its own detach work before the adapter is
        // removed.
        super.onDetachedFromWindow();

        // Swap in a null adapter so that data structures will be cleaned up
        swapAdapter(null, true);
    }
}
