package com.MiveNix.myapp;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes and fills the binding of one item.
 */
public interface ItemBindingUtils {

    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * Shows the item at the given position, its image imageHeight pixels high.
     */
    void bind(ViewDataBinding binding, int position, int imageHeight);
}
