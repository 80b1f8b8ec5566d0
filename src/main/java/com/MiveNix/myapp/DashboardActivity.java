/*
 * Sets up the screen's recycler view as a grid whose column count and adapter come from the
 * subclass. The remaining abstract getters declare the layout, decoration, ad and parent settings
 * each dashboard supplies; of them, onCreate reads only getLayoutColumns and createAdapter.
 */
package com.MiveNix.myapp;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose items stand in a grid of getLayoutColumns() columns.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is looked up after super.onCreate, which must have set a layout holding
        // recycler_view; otherwise the lookup yields null and setLayoutManager throws.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        recyclerView.setAdapter(createAdapter());
    }

    protected abstract RecyclerAdapter createAdapter();

    protected abstract int getLayoutColumns();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isRootDashboard();
}
