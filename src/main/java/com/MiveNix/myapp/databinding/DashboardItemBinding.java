/*
 * Gives typed access to the views of the dashboard_item layout. Either inflate inflates the layout
 * through DataBindingUtil, or bind wraps a root that is already inflated and whose tag matches.
 * The constructor then takes the image, the card root and the title out of the array that
 * mapBindings fills. No variables are declared, so setVariable and onFieldChange accept nothing
 * and executeBindings only clears the dirty flags. invalidateAll sets one flag and asks for a
 * rebind, and hasPendingBindings reports true until executeBindings clears it.
 */
package com.MiveNix.myapp.databinding;
import com.MiveNix.myapp.R;
import android.view.View;
public class DashboardItemBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slot 0 is the root, which is why
        // the constructor asks mapBindings for 3 slots when only two ids are listed.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }
    // views
    public final android.widget.ImageView itemImage;
    public final android.support.v7.widget.CardView itemRoot;
    public final android.widget.TextView itemTitle;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public DashboardItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.itemImage = (android.widget.ImageView) bindings[1];
        this.itemRoot = (android.support.v7.widget.CardView) bindings[0];
        // Clears the root's tag once mapBindings has read it, before setRootTag links this binding
        // to the root view.
        this.itemRoot.setTag(null);
        this.itemTitle = (android.widget.TextView) bindings[2];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1L is flag 0, the only flag in the mapping at the end of the class. Any
                // nonzero value makes hasPendingBindings return true.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears the flags under the same lock that invalidateAll uses. With no
            // variables declared, nothing is bound after the flags are cleared.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    public static DashboardItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static DashboardItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<DashboardItemBinding>inflate(inflater, com.MiveNix.myapp.R.layout.dashboard_item, root, attachToRoot, bindingComponent);
    }
    public static DashboardItemBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view whose tag is not this layout's tag, so bind cannot wrap a view from
        // another layout. A null tag also fails, because equals on the literal returns false.
        if (!"layout/dashboard_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DashboardItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
    //end
}
