/*
 * RecyclerView that drops its adapter each time it is removed from the window, after the base
 * class has finished its own detach handling.
 */
package com.evretec.text.message.sounds;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Detach the adapter when the view leaves the window.
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views currently shown, instead of
        // keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
