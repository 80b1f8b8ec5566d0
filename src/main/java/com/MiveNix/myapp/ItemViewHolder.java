/*
 * Keeps an item's data binding so the adapter can bind it again; the binding's root becomes the
 * item view.
 */
package com.MiveNix.myapp;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
