/*
 * Receives a click on an item's view, together with that item's holder.
 */
package com.MiveNix.myapp;

import android.view.View;

public interface ItemClickHandler {

    void onItemClick(View view, ItemViewHolder holder);
}
