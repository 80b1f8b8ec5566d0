package com.MiveNix.myapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

public final class Navigator {

    private Navigator() {
    }

    /**
     * Starts the activity of the given class name, with a scene transition over the given shared
     * elements when there are any.
     */
    public static void openActivity(Activity activity, String className, Pair<View, String>... sharedElements) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        if (sharedElements == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElements).toBundle());
        }
    }
}
