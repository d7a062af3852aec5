package com.mivorio.dev476632.app654257;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Base for dashboard screens; subclasses decide whether the action bar is hidden and whether a
 * content ad is shown.
 */
public abstract class DashboardActivity extends MivorioRecyclerActivity
{
    // index of this activity in the activity name list, or -1 if it is not listed
    int matchedIndex = -1;

    private ImageView imageView;
    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowAd();


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The index lookup is skipped when the action bar is hidden, so matchedIndex then stays
        // -1.
        if (shouldHideActionBar())
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
        // look up this activity's index in the activity name list
        else if (matchedIndex == -1)
        {
            String[] activityTags = getActivityClasses();
            String thisActivity = getClass().getName();
            String packageText = getPackageName() + ".";
            int length = activityTags.length;
            matchedIndex = -1;
            for (int i = 0; i < length; ++i)
            {
                // Listed names are relative to the package. For example, package "com.example.app"
                // and tag "Home" give "com.example.app.Home", which is compared with the full
                // class name.
                String activityName = packageText + activityTags[i];
                if (thisActivity.equals(activityName))
                {
                    matchedIndex = i;
                    break;
                }
            }
        }

        // check for advertising display on startup
        if (shouldShowAd())
        {
            // Subclass layouts must hold contentAdLayout; if that view is not a LinearLayout, the
            // lookup throws.
            AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        }

        // This runs on every create, whether or not this screen shows an ad.
        AdManager.refresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) inflater.inflate(R.menu.dashboard_options_menu, menu);

        // add an explicit 'sharing' menu item
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the drawables releases their references to the view once the activity is gone.
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.share)
        {
            Intent intent = ShareIntents.createShareIntent(this);
            startActivity(intent);
            return true;
        }
        else
        {
            // defer to the app's menu handling - it may act on the item or return false
            return MenuActions.onItemSelected(this, item) ? true : super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }
}
