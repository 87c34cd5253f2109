// Stand-in for android.databinding.generated.callback.OnLongClickListener, which the data-binding
// compiler generates into an app (not served by any registry). The app's binding builds it with the
// listener alone, so this one has no source id and reports 0.
package android.databinding.generated.callback;

public final class OnLongClickListener implements android.view.View.OnLongClickListener {
    final Listener mListener;

    public OnLongClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onLongClick(android.view.View callbackArg_0) {
        return mListener._internalCallbackOnLongClick(0, callbackArg_0);
    }

    public interface Listener {
        boolean _internalCallbackOnLongClick(int sourceId, android.view.View callbackArg_0);
    }
}
