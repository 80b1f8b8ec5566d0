/*
 * Launches the app's launcher activity and waits until every dashboard item shows a loaded image.
 * It then draws the window twice into a bitmap, prints the toolbar title and each item's title,
 * and saves the bitmap as a PNG. Native graphics mode is set so that drawing produces real pixels
 * in the bitmap.
 */
package com.MiveNix.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): launches the app's launcher activity as Android does, prints what
 * the screen shows and writes it to target/dashboard.png. Left out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so whichever activity the app declares
        // as its launcher is the one started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Glide loads the images off the main thread and shows them through it
        for (int tries = 0; tries < 100 && !imagesShown(items); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // the first draw starts Glide's cross-fades; a second later they have ended
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("Item " + i + ": " + ((TextView) items.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        File png = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static boolean imagesShown(RecyclerView items) {
        for (int i = 0; i < items.getChildCount(); i++) {
            // An item whose image is still a ColorDrawable is treated as not yet loaded.
            if (((ImageView) items.getChildAt(i).findViewById(R.id.item_image)).getDrawable() instanceof ColorDrawable) {
                return false;
            }
        }
        // An empty list counts as not shown, so the loop keeps waiting for items to appear.
        return items.getChildCount() > 0;
    }
}
