/*
 * Inflates the dashboard item layout and fills it from two parallel resource arrays read at the
 * same position: the title from one, and from the other an image resource that Glide loads into
 * the item's image view.
 */
package com.MiveNix.myapp;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.MiveNix.myapp.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

/**
 * Items titled from activity_000_titles, their images from activity_000_images.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return DashboardItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding binding, int position, int imageHeight) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        Resources resources = item.getRoot().getResources();
        // The position must lie within both the titles array and the images array.
        item.itemTitle.setText(resources.getStringArray(R.array.activity_000_titles)[position]);
        // The height is changed on the existing layout params, and requestLayout makes the new
        // height take effect.
        item.itemImage.getLayoutParams().height = imageHeight;
        item.itemImage.requestLayout();
        TypedArray images = resources.obtainTypedArray(R.array.activity_000_images);
        // the ColorDrawable shows until the image does
        Glide.with(item.getRoot().getContext())
                .load(images.getResourceId(position, 0))
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .centerCrop()
                .into(item.itemImage);
        // The typed array is recycled only after the resource id has been read from it.
        images.recycle();
    }
}
