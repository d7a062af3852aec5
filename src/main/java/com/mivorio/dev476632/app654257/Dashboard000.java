/*
 * Supplies the values that DashboardActivity asks of a concrete dashboard: its type name, the app
 * name as title, the dashboard_main layout and the screen classes it lists.
 */
package com.mivorio.dev476632.app654257;

/**
 * The app's launcher: a dashboard of the screens in R.array.activity_000_classes, with the action
 * bar shown and a content ad slot.
 */
public class Dashboard000 extends DashboardActivity
{
	private static MivorioActivity.RequirementChecker requirementChecker = new MivorioActivity.RequirementChecker();

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "Dashboard";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected final boolean checkRequirement()
	{
		// The "none" requirement goes to a static checker shared by every instance of this class.
		return requirementChecker.check(this, "none");
	}

	@Override
	protected final void setupContentView()
	{
		setContentView(R.layout.dashboard_main);
	}

	@Override
	protected final boolean shouldHideActionBar()
	{
		return false;
	}

	@Override
	protected final boolean shouldShowAd()
	{
		return true;
	}
}
