package com.MiveNix.myapp;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {

    private Navigator() {
    }

    /**
     * Starts the activity of the given class name.
     */
    public static void openActivity(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }
}
