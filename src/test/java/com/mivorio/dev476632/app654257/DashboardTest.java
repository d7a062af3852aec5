/*
 * Checks the dashboard screen under Robolectric: tile rendering and taps, the options menu, the ad
 * area, and how the grid reacts to being detached and reattached. A nested `Listed` subclass
 * drives `DashboardActivity` through its overridable hooks to test index matching and action bar
 * hiding. Further tests check how `ColumnGridLayoutManager` picks its column count from the view
 * width, and how `AspectRatioImageView` sizes itself from XML attributes. The last test reads the
 * app's Glide decode format.
 */
package com.mivorio.dev476632.app654257;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    private static Dashboard000 startDashboard()
    {
        Dashboard000 activity = Robolectric.buildActivity(Dashboard000.class).setup().get();
        // Idling the main looper runs work posted during setup, so the grid's children exist
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void dashboardListsScreensAndHandlesTapsMenuAndAd()
    {
        Dashboard000 activity = startDashboard();
        DetachingRecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(screens.length, grid.getAdapter().getItemCount());
        String[] labels = {"Website", "Audio"};
        int[] icons = {R.drawable.ic_website, R.drawable.ic_audio};
        // Only two tiles are laid out as children, even though the adapter reports one item per
        // configured screen.
        assertEquals(labels.length, grid.getChildCount());
        for (int i = 0; i < labels.length; ++i)
        {
            View tile = grid.getChildAt(i);
            assertEquals(labels[i], ((TextView)tile.findViewById(R.id.tileLabel)).getText().toString());
            ImageView icon = tile.findViewById(R.id.tileIcon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            tile.performClick();
            // A tap starts the activity whose class name is the package name plus the configured
            // entry.
            assertEquals(activity.getPackageName() + "." + screens[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        ViewGroup parent = (ViewGroup)grid.getParent();
        // Detaching the grid drops its adapter, and reattaching must restore one with the same
        // item count.
        parent.removeView(grid);
        assertNull(grid.getAdapter());
        parent.addView(grid, 0);
        assertEquals(screens.length, grid.getAdapter().getItemCount());

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action wraps an ACTION_SEND text intent in a chooser; the app name must appear
        // in the shared text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));

        // An id the menu does not handle must return false and must not finish the activity.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.tileIcon)));
        assertFalse(activity.isFinishing());
        // The Up (home) item is handled by finishing the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());

        View ad = activity.findViewById(R.id.contentAdLayout);
        assertTrue(ad instanceof LinearLayout);
        // The ad container exists on Dashboard000 but stays hidden.
        assertEquals(View.GONE, ad.getVisibility());
    }

    /**
     * A minimal subclass that supplies every hook `DashboardActivity` needs. It lists its own
     * nested class name second, so the expected match index is 1.
     */
    public static class Listed extends DashboardActivity
    {
        /**
         * Static, so it must be set before an activity is built and reset afterwards to keep later
         * builds unaffected.
         */
        static boolean hide;
        @Override public String[] getActivityClasses() { return new String[] {"Audio180203", "DashboardTest$Listed"}; }
        @Override protected String getActivityTypeName() { return "Dashboard"; }
        @Override protected String getActivityTitle() { return "Listed"; }
        @Override protected boolean checkRequirement() { return true; }
        @Override protected void setupContentView() { setContentView(R.layout.dashboard_main); }
        @Override protected boolean shouldHideActionBar() { return hide; }
        @Override protected boolean shouldShowAd() { return false; }
    }

    @Test
    public void dashboardFindsItsIndexUnlessActionBarIsHidden()
    {
        Listed shown = Robolectric.buildActivity(Listed.class).setup().get();
        assertEquals(1, shown.matchedIndex);
        assertTrue(shown.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.contentAdLayout).getVisibility());
        Listed.hide = true;
        Listed hidden = Robolectric.buildActivity(Listed.class).setup().get();
        Listed.hide = false;
        // When the action bar is hidden, no index is matched, so `matchedIndex` stays -1.
        assertEquals(-1, hidden.matchedIndex);
        assertFalse(hidden.getSupportActionBar().isShowing());
    }

    private static int spanCount(Dashboard000 activity)
    {
        return ((GridLayoutManager)((RecyclerView)activity.findViewById(R.id.recyclerView)).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void adaptiveGridFollowsViewWidth()
    {
        Dashboard000 activity = startDashboard();
        // The mdpi qualifier makes dp equal px, so the screen is 1080 px wide and the dashboard
        // grid gets 2 columns.
        assertEquals(2, spanCount(activity));

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        view.layout(0, 0, 1440, 100);
        activity.addContentView(view, new ViewGroup.LayoutParams(1440, 100));
        // The column count comes from the view's 1440 px width, not from the 3 passed to the
        // constructor.
        assertEquals(4, manager.getSpanCount());

        // Adding the landscape qualifier swaps the sizes, so the grid is 1920 px wide and gets 4
        // columns.
        RuntimeEnvironment.setQualifiers("+land");
        Dashboard000 landscape = startDashboard();
        View grid = landscape.findViewById(R.id.recyclerView);
        assertEquals(1920, grid.getWidth());
        assertEquals(4, spanCount(landscape));
        ViewGroup parent = (ViewGroup)grid.getParent();
        parent.removeView(grid);
        // Reattaching the grid must not reset its column count to a default.
        parent.addView(grid, 0);
        assertEquals(4, spanCount(landscape));
    }

    private static View measure(ViewGroup parent, int widthSpec, int heightSpec, String... attrs)
    {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // `attrs` holds pairs of attribute resource id, as a decimal string, and value.
        for (int i = 0; i < attrs.length; i += 2)
            builder.addAttribute(Integer.parseInt(attrs[i]), attrs[i + 1]);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        // A 200x100 drawable gives a 2:1 aspect ratio for all expected sizes below.
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (parent != null)
        {
            // The 10 px padding and the extra FrameLayout make the ratio parent an ancestor two
            // levels up rather than the direct parent, and make padding part of the expected
            // sizes.
            view.setPadding(10, 10, 10, 10);
            FrameLayout middle = new FrameLayout(parent.getContext());
            middle.addView(view);
            parent.addView(middle);
        }
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static void assertSize(int width, int height, View view)
    {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewMeasuresFromAttributes()
    {
        int exact300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        String mode = "" + R.attr.aspectMode, parentId = "" + R.attr.ratioParent;
        // Width is fixed at 300 and the height follows the 2:1 ratio, giving 150 with the free
        // height spec.
        assertSize(300, 150, measure(null, exact300, free, mode, "width"));
        // With both directions in the mode and both specs exact, the result is still 300x150.
        assertSize(300, 150, measure(null, exact300, exact300, mode, "width|height"));

        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The ancestor takes this id so that "@id/recyclerView" in `ratioParent` finds it; its
        // 400x400 layout params are the reference size.
        ancestor.setId(R.id.recyclerView);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The expected 110 fits 0.5 of the 400 px ancestor, or 200, less 20 padding, halved to 90
        // for 2:1, plus 20 padding.
        assertSize(300, 110, measure(ancestor, exact300, free, mode, "width", parentId, "@id/recyclerView",
                "" + R.attr.widthRatio, "0.5"));
        // The expected 180 fits 0.25 of the 400 px ancestor, or 100, less 20 padding, doubled to
        // 160, plus 20 padding.
        assertSize(180, 300, measure(ancestor, free, exact300, mode, "height", parentId, "@id/recyclerView",
                "" + R.attr.heightRatio, "0.25"));
    }

    @Test
    public void glideUsesTheAppsConfiguration() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // `getDecodeFormat` is not public, so it is read through reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
