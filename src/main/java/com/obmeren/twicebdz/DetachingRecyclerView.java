package com.obmeren.twicebdz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which detaches/frees its adapter from holding memory and resources after it is no longer
 * attached to a window.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the adapter lets it and its views be freed; true recycles the existing views.
        // After reattaching, the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
