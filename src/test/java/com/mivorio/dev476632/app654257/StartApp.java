/*
 * Builds the chosen activity through create, start, resume and visible, then lets ServiceHost
 * deliver its service starts and idle the looper for a fixed two seconds. After that it prints
 * every shown text in the decor view tree, depth first, and draws the same tree into a bitmap
 * saved as a PNG. NATIVE graphics mode makes the Canvas drawing produce real pixels instead of an
 * empty image.
 */
package com.mivorio.dev476632.app654257;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the launcher, or the screen named by -Dscreen (relative to the
 * package), running the services it starts. Prints the texts on the screen and writes target/screen.png.
 * mvn -B -ntp test -Dtest=StartApp [-Dscreen=Audio180203]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        String screen = System.getProperty("screen", "Dashboard000");
        Class<? extends Activity> type = Class.forName("com.mivorio.dev476632.app654257." + screen).asSubclass(Activity.class);
        // Registered before the activity is built, so a bind made during setup already finds the
        // service.
        ServiceHost host = new ServiceHost().bindable(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        long end = System.currentTimeMillis() + 2000;
        // The condition reads only the clock, so this always runs about two seconds of starts and
        // idles.
        host.runUntil(() -> System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + ", title \"" + activity.getTitle() + "\":");
        printTexts(root);
        // Sized from the laid-out decor view; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void printTexts(View view)
    {
        // isShown also requires every ancestor to be visible, so texts under a hidden parent are
        // skipped, though the walk still descends into them.
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView)view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) printTexts(((ViewGroup)view).getChildAt(i));
    }
}
