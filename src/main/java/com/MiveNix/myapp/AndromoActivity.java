package com.MiveNix.myapp;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's screens: lays out the content that the screen names and, where it has one,
 * makes its toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbarView;
    /**
     * True where the platform has activity transitions.
     */
    protected boolean sharedElementsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbarView = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbarView);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isShareActionEnabled();

    /**
     * Tells whether an activity can navigate up to a parent activity.
     */
    public static class ReachabilityChecker {

        /**
         * @param activity the activity.
         * @param style    the style of the dashboard that asks.
         * @return true when the manifest gives the activity a parent activity.
         */
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
