/*
 * A dashboard screen that fills its base class's grid with items named by the string array
 * R.array.activity_000_classes and opens the matching screen when an item is tapped. Most members
 * are fixed answers to template getters of DashboardActivity that set layout, decoration, ads,
 * analytics and toolbar behaviour. A tap arrives through the ItemViewHolder overload of
 * onItemClick, which passes position, id and binding on to the main overload. That overload looks
 * up the target class name by position, may build shared-element pairs that link the tapped card
 * to the target's app bar, and hands both to Navigator.openActivity.
 */
package com.MiveNix.myapp;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.MiveNix.myapp.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingHost, ItemClickHandler {

    /**
     * Fixed at true, so isRootDashboard reports this screen as the top dashboard and
     * isParentReachable returns false without reaching the reachability check.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();
    private boolean transitionsEnabled = true;
    private boolean animationsEnabled = true;

    /**
     * Helper method for creating an Intent.
     *
     * @param context context.
     * @return an Intent for this activity.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // CLEAR_TOP closes every activity above an existing instance of this dashboard in the task
        // rather than stacking a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Walks the view tree depth first. Each node's background drawable loses its callback so it no
     * longer refers to the view, and each ViewGroup has all its children processed before
     * removeAllViews empties it. Null input returns at once.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected RecyclerAdapter createAdapter() {
        // This activity serves as both the item binding host and the click handler for the
        // adapter.
        return new RecyclerAdapter(this, this, "3:1");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    /**
     * Cast item binding to the proper class.
     *
     * @param binding binding.
     * @return binding typed correctly.
     */
    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast throws ClassCastException for a binding of any other layout, so onItemClick
        // depends on every item being a DashboardItemBinding.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Same array that getParentClassNamesArray and onItemClick read, so item positions and
        // class names stay aligned.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and kept in a static field, so all instances share one
        // DefaultItemBindingUtils.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // With rootDashboard true, the left operand is false and the whole expression is false.
        return !isRootDashboard() && reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same string resource as getActivityTitleForAnalytics, so the toolbar and
        // analytics carry one title.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        // The array is read again on each click. A position at or past its length skips navigation
        // and the click-state reset entirely.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        if (position < classes.length) {
            String cls = classes[position];
            Pair[] sharedElementPairs = null;

            if (sharedElementsEnabled) {
                // determine the app bar layout of the target activity
                int appBarStyle = ThemeResolver.getResourceId(ThemeResolver.getThemeForActivity(this, cls), R.attr.app_bar_layout);
                // collapsingAppBar later picks which toolbar name the title maps to.
                // appBarWithoutImage decides whether the image animates into the whole app bar or
                // into an image view.
                boolean collapsingAppBar = appBarStyle == R.layout.collapsing_app_bar_with_image || appBarStyle == R.layout.collapsing_app_bar_no_image;
                boolean appBarWithoutImage = false;
                if (appBarStyle == R.layout.collapsing_app_bar_no_image || appBarStyle == R.layout.standard_app_bar_no_image) {
                    appBarWithoutImage = true;
                }

                // specify the shared elements for the activity transition
                DashboardItemBinding dashboardItemBinding = getBinding(binding);
                CardView itemRoot = dashboardItemBinding.itemRoot;
                // Adding the item id keeps transition names unique among the cards, e.g. id 7
                // gives item_root_7 and item_image_7.
                if (itemRoot != null) ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
                ImageView itemImage = dashboardItemBinding.itemImage;
                if (itemImage != null) ViewCompat.setTransitionName(itemImage, "item_image_" + id);
                View statusBarView = findViewById(android.R.id.statusBarBackground);
                View navigationBarView = findViewById(android.R.id.navigationBarBackground);
                List<Pair> sharedElements = new ArrayList<>(8);
                // A ColorDrawable in the image view is treated as a placeholder rather than a
                // loaded picture. Like a target without an image, it is then mapped onto the
                // target's app_bar_layout instead of activity_image.
                boolean hasPlaceholderDrawable = itemImage != null && itemImage.getDrawable() instanceof ColorDrawable;
                if (itemImage != null) {
                    sharedElements.add(Pair.create(itemImage, hasPlaceholderDrawable || appBarWithoutImage ? "app_bar_layout" : "activity_image"));
                }
                TextView itemTitle = dashboardItemBinding.itemTitle;
                if (itemTitle != null) {
                    ViewCompat.setTransitionName(itemTitle, "item_title_" + id);
                    sharedElements.add(Pair.create(itemTitle, collapsingAppBar ? "collapsing_toolbar" : "toolbar"));
                }
                // The system bar backgrounds are paired with the platform's reserved transition
                // names so they take part in the transition. Each is added only if the view was
                // found.
                if (statusBarView != null) sharedElements.add(Pair.create(statusBarView, "android:status:background"));
                if (navigationBarView != null) sharedElements.add(Pair.create(navigationBarView, "android:navigation:background"));
                // The base class's toolbar view is always added last, with no null check, so the
                // list holds between one and five pairs.
                sharedElements.add(Pair.create(toolbarView, "toolbar"));
                sharedElementPairs = sharedElements.toArray(new Pair[sharedElements.size()]);
            }

            // go to the activity
            Navigator.openActivity(
                    this,
                    cls,
                    sharedElementPairs);
            // reset click state
            ClickState.clicked = false;
            ClickState.clickCount = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // Bridges the holder-based callback to the explicit overload, passing the holder's current
        // adapter position, item id and binding.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
