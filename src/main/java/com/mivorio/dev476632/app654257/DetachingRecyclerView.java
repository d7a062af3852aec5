/*
 * RecyclerView that swaps its adapter for null when detached from the window, after the normal
 * detach work, so its existing views are removed and recycled and the view holds no adapter until
 * one is set again.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // swap in a NULL adapter, removing and recycling the existing views
        swapAdapter(null, true);
    }
}
