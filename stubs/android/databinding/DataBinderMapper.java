// Stand-in for android.databinding.DataBinderMapper, the layout-to-binding table that the
// data-binding compiler generates into an app (not served by any registry).
package android.databinding;

import android.view.View;

import org.velreria.app08.R;
import org.velreria.app08.databinding.GridSquareTitleAuto01Binding;

class DataBinderMapper {
    private DataBinderMapper() {
    }

    static ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.grid_square_title_auto_01) {
            return GridSquareTitleAuto01Binding.bind(view, bindingComponent);
        }
        return null;
    }
}
