/*
 * Sets up the grid after MivorioActivity.onCreate has set the content view, so the recycler view
 * can be found. One TileAdapter is kept for the activity's whole life and is given back to the
 * view on reattach. Each TileHolder records the component its tile was last bound to, and its
 * click listener starts that component.
 */
package com.mivorio.dev476632.app654257;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Screen showing a grid of tiles, one for each screen in getActivityClasses(); a tap on a tile
 * starts that screen. The grid is a DetachingRecyclerView, which drops its adapter when it leaves
 * the window, so the adapter is set again whenever the view comes back without one.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
    private DetachingRecyclerView recyclerView;
    private TileAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recyclerView);
        // The span count comes from an integer resource, so it can differ by screen configuration.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_span_count)));
        // The adapter is kept in a field, not only set on the view, so the attach listener below
        // can hand back this same instance after the view has dropped it.
        adapter = new TileAdapter(getActivityClasses());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view)
            {
                // Only an empty adapter slot is filled, so an adapter that is already present is
                // left alone.
                if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
            }

            @Override
            public void onViewDetachedFromWindow(View view)
            {
            }
        });
    }


    /**
     * Inner rather than static, so binding can use the activity's package name and package
     * manager.
     */
    final class TileAdapter extends RecyclerView.Adapter<TileHolder>
    {
        private final String[] activityClasses;

        TileAdapter(String[] activityClasses)
        {
            this.activityClasses = activityClasses;
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position)
        {
            // the tile shows the icon and label the manifest gives the screen
            holder.component = new ComponentName(getPackageName(), getPackageName() + "." + activityClasses[position]);
            try
            {
                // An entry "x.Y" becomes the component named by the package name plus ".x.Y".
                // getActivityInfo throws NameNotFoundException when the manifest declares no such
                // activity.
                ActivityInfo info = getPackageManager().getActivityInfo(holder.component, 0);
                holder.icon.setImageDrawable(info.loadIcon(getPackageManager()));
                holder.label.setText(info.loadLabel(getPackageManager()));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The icon is cleared because holders are recycled and may still show the icon of
                // a tile bound earlier. The raw class name stands in as the label.
                holder.icon.setImageDrawable(null);
                holder.label.setText(activityClasses[position]);
            }
        }

        @Override
        public int getItemCount()
        {
            return activityClasses.length;
        }
    }


    final class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final ImageView icon;
        final TextView label;
        /**
         * Set on every bind rather than in the constructor, because a recycled holder shows
         * different screens over time.
         */
        ComponentName component;

        TileHolder(View view)
        {
            super(view);
            icon = view.findViewById(R.id.tileIcon);
            label = view.findViewById(R.id.tileLabel);
            // The whole tile is the click target. The holder itself is the listener, so a click
            // reads the component of its current binding.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            startActivity(new Intent().setComponent(component));
        }
    }
}
