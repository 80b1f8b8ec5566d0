package com.MiveNix.myapp;

import android.content.Context;

/**
 * A screen that lists one item per class name.
 */
public interface ItemBindingHost {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
