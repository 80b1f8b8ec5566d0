/*
 * Robolectric tests of the Dashboard_000 activity check its title, the grid of player items, how
 * each item's image is sized and which activity a click starts. launch() runs before every test,
 * so items always holds the laid-out list of that test's own activity. The landscape test starts
 * whichever activity the package's launch intent names, using a wide configuration. The click test
 * reads the ClickState statics after each click.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 activity;
    private RecyclerView items;

    @Before
    public void launch() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and measured before any test counts children or reads sizes.
        activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        items = (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void showsTheTitleAndOneItemPerPlayer() {
        assertEquals("Dashboard", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // A RecyclerView only has children for items it laid out, so two children means both
        // player rows were bound and fit on screen.
        assertEquals(2, items.getChildCount());
        assertEquals("Player 1", ((TextView) items.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Player 2", ((TextView) items.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        // "3:1": each image a third as high as its column is wide
        ImageView image = (ImageView) items.getChildAt(0).findViewById(R.id.item_image);
        // width / 4 is one column of a four-span grid and / 3 gives the 3:1 height; a 480 px list
        // gives 480 / 4 / 3 = 40 px, with integer division rounding down.
        assertEquals(items.getWidth() / 4 / 3, image.getHeight());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void inLandscapeEachImageFollowsItsColumnsFinalWidth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the manifest marks for launching, so this starts
        // the app as a launcher would rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launched = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idling the main looper runs any work posted during setup(), so the sizes read below are
        // the ones after it.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) launched.findViewById(R.id.recycler_view);

        // Under the w800dp landscape qualifiers the grid must use seven spans.
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.item_image);
            // A delta of 1 px absorbs rounding between the float third and the integer height; a
            // width of 100 gives 33.3, and a height of 33 passes.
            assertEquals(image.getWidth() / 3f, image.getHeight(), 1);
        }
    }

    @Test
    public void aClickOpensThePlayerAtItsPositionAndOnePastTheEndNothing() {
        String[] players = {"com.MiveNix.myapp.Audioplayer_1617872739_7ab35a8255",
                "com.MiveNix.myapp.Audioplayer_1617872739_913ec4923c"};
        for (int i = 0; i < players.length; i++) {
            // performClick goes through the item's listener, so position i must start the player
            // class at index i of players.
            items.getChildAt(i).performClick();

            assertEquals(players[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // After every click the ClickState statics must read as not clicked with a count of
            // zero.
            assertFalse(ClickState.clicked);
            assertEquals(0, ClickState.clickCount);
        }

        View item = items.getChildAt(0);
        // Position 2 is one past the last of the two items; calling onItemClick directly with it
        // must start nothing.
        activity.onItemClick(item, 2, 2, ((ItemViewHolder) items.getChildViewHolder(item)).binding);

        // getNextStartedActivity removes what it returns, and the loop already took both started
        // intents, so null here shows no third start.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
