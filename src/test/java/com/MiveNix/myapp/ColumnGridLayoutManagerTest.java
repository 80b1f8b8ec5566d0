/*
 * Checks ColumnGridLayoutManager, built for 3 portrait columns, on a landscape screen 1920 wide at
 * mdpi. Once the RecyclerView has a width, the span count becomes 5, and it stays 5 when the list
 * is attached again. If the manager is set before layout, the count stays at 3 until the main
 * looper runs the layout that gives the list its width.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The worked example of ColumnGridLayoutManager's comment: a landscape width of 1920 and a portrait
 * column width of 1080 / 3 = 360 give 5 columns of 384.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView list;
    private ColumnGridLayoutManager grid;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        grid = new ColumnGridLayoutManager(activity, 3);
    }

    @Test
    public void inLandscapePicksTheColumnWidthClosestToThePortraitOne() {
        activity.setContentView(list);
        // Idling lays out the list, so its width is already 1920 when the manager is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, list.getWidth());

        list.setLayoutManager(grid);

        assertEquals(5, grid.getSpanCount());

        // Attached again, the grid starts from its own count once more.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        // Stays 5, the same result as on the first attach.
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    public void waitsForLayoutWhileTheWidthIsZero() {
        // Set before the list is in a window, so its width is still zero.
        list.setLayoutManager(grid);
        activity.setContentView(list);
        // Without a width, the count passed to the constructor stands.
        assertEquals(3, grid.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        // The layout run by idling gives the width, and only then does the count become 5.
        assertEquals(5, grid.getSpanCount());
    }
}
