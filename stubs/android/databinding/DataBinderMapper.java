package android.databinding;

import android.view.View;
import com.MiveNix.myapp.R;
import com.MiveNix.myapp.databinding.DashboardItemBinding;

/**
 * Stand-in for the class that the data binding compiler generates per app:
 * com.android.databinding:library 1.3.1 reads TARGET_MIN_SDK in ViewDataBinding's static
 * initializer and DataBindingUtil dispatches through it, so hand-written bindings need it.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 14;

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.dashboard_item) {
            return DashboardItemBinding.bind(view, component);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        return "layout/dashboard_item_0".equals(tag) ? R.layout.dashboard_item : 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
