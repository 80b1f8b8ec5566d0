/*
 * Lists one item per class name of the host and hands inflating and binding to the host's
 * ItemBindingUtils. Each click updates the shared ClickState counters before the click handler
 * runs. Image height is the column width scaled by the ratio string, and a global layout listener
 * rebinds every item when the column width changes.
 */
package com.MiveNix.myapp;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * One item per class name of the host, each image as wide as its column and as high as the
 * ratio ("width:height") makes it.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final ItemBindingHost host;
    private final ItemClickHandler clickHandler;
    private final String imageRatio;
    private RecyclerView recyclerView;
    private int boundColumnWidth;
    private String[] classNames = new String[0];

    public RecyclerAdapter(ItemBindingHost host, ItemClickHandler clickHandler, String imageRatio) {
        this.host = host;
        this.clickHandler = clickHandler;
        this.imageRatio = imageRatio;
        // the item id tells the items' transition names apart
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Class names are read once, on attach; until then the item count is zero.
        classNames = host.getClassNamesArray(recyclerView.getContext());
        // the grid may change its column count after a layout; the items are bound again to the
        // column width they then get
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int columnWidth = getColumnWidth();
                if (columnWidth != boundColumnWidth) {
                    boundColumnWidth = columnWidth;
                    notifyDataSetChanged();
                }
            }
        });
    }

    private int getColumnWidth() {
        // Integer division of the recycler's width by the span count; the layout manager must be a
        // GridLayoutManager, or the cast throws.
        return recyclerView.getWidth() / ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                host.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counters are updated before the handler runs, so the handler already sees
                // this click counted.
                ClickState.clicked = true;
                ClickState.clickCount++;
                clickHandler.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        String[] ratio = imageRatio.split(":");
        // Recording the width here keeps the layout listener from rebinding for a width that is
        // already in use.
        boundColumnWidth = getColumnWidth();
        // Example: with ratio "4:3" and a 400 px column, the height is 400*3/4 = 300; a ratio
        // without two integer parts throws.
        host.getItemBindingUtils().bind(holder.binding, position,
                boundColumnWidth * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
