// Stand-in for android.databinding.DataBindingUtil of the data-binding runtime
// (com.android.databinding:library, not served by any registry).
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates a layout and binds it with the binding class the app has for that layout.
 */
public class DataBindingUtil {
    private static DataBindingComponent sDefaultComponent = null;

    private DataBindingUtil() {
    }

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    /**
     * Inflates layoutId and returns its binding, or null when the app has no binding for it. When
     * attached, the binding is of the child just added to parent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        final View root = attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view;
        return (T) DataBinderMapper.getDataBinder(bindingComponent, root, layoutId);
    }
}
