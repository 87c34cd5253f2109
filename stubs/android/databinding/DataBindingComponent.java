// Stand-in for android.databinding.DataBindingComponent, which the data-binding compiler generates
// into an app (not served by any registry). Here it is a marker only: the app's binding adapters
// are static, so a component needs no getters.
package android.databinding;

public interface DataBindingComponent {
}
