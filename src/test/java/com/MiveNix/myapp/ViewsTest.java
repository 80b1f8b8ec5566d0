/*
 * Robolectric tests check that a bound CustomCheckboxPreference lets its title wrap and that a
 * DetachingRecyclerView gives up its adapter once removed from its parent. They also check that
 * the Glide singleton carries the ARGB_8888 decode format. The two view tests each build their own
 * context or activity, so nothing carries over between them.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The preference layouts need the preference theme attributes; applying the overlay with
        // force true adds them on top of AppTheme.
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        // The widget layout goes into widget_frame, as the preference framework does before
        // binding.
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Forcing single-line first lets the final assertion show that binding turned it off.
        title.setSingleLine(true);

        // createInstanceForTests wraps the row view so onBindViewHolder can run without a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals("A title long enough to need more than one line on a narrow screen", title.getText().toString());
        assertFalse(title.isSingleLine());
    }

    @Test
    public void detachedRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item gives the list something to lay out while attached.
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the list from its attached parent detaches it from the window, which is what
        // must clear the adapter.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheManifestsModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide, so it is read by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton with the module the manifest registers, which must leave
        // PREFER_ARGB_8888 as its format.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
