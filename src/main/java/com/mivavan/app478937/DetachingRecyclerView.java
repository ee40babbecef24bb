package com.mivavan.app478937;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches the adapter from the RecyclerView when the View gets detached from the window.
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
        // The adapter is swapped out only after the superclass has finished its own detach
        // handling; passing true also clears the recycled view pool.
        super.onDetachedFromWindow();
        // detach adapter
        swapAdapter(null, true);
    }
}
