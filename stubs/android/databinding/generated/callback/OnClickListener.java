// Stand-in for android.databinding.generated.callback.OnClickListener, which the data-binding
// compiler generates into an app (not served by any registry). The app's binding builds it with the
// listener alone, so this one has no source id and reports 0.
package android.databinding.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;

    public OnClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(android.view.View callbackArg_0) {
        mListener._internalCallbackOnClick(0, callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0);
    }
}
