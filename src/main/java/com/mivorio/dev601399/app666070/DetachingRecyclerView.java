/*
 * A RecyclerView that drops its adapter during the window-detach step, so a detached list no
 * longer holds it; the three constructors only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with removeAndRecycleExistingViews set to true also removes the current
        // item views and recycles them as the adapter is dropped.
        swapAdapter(null, true);
    }
}
