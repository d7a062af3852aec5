/*
 * Fixes the order of setup for every screen: the content view first, then the title, then the
 * requirement check that may finish the screen.
 */
package com.mivorio.dev476632.app654257;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. The content view is set in onCreate, so a subclass finds its views
 * right after super.onCreate. A screen whose requirement is not met is finished.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    // the screens of the app, named relative to the package
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTypeName();

    protected abstract String getActivityTitle();

    protected abstract boolean checkRequirement();

    protected abstract void setupContentView();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view comes before checkRequirement, so a requirement check may look up
        // views. finish() does not end onCreate, so a subclass's own onCreate code still runs
        // after super returns.
        setupContentView();
        setTitle(getActivityTitle());
        if (!checkRequirement())
        {
            finish();
        }
    }


    /**
     * Builds the screen again from scratch.
     */
    public void refreshActivity()
    {
        // recreate destroys the activity and builds it again, so onCreate runs again, requirement
        // check included.
        recreate();
    }


    protected void setActivityTitle(int titleId)
    {
        setTitle(titleId);
    }


    public static class RequirementChecker
    {
        /**
         * "none" is always met; any other requirement names a system feature the device must have.
         */
        public boolean check(Activity activity, String requirement)
        {
            // Any requirement other than the literal "none" goes to hasSystemFeature, so an
            // unknown feature name makes the check fail.
            return "none".equals(requirement) || activity.getPackageManager().hasSystemFeature(requirement);
        }
    }
}
