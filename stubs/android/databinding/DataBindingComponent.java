package android.databinding;

/**
 * Stand-in for the interface that the data binding compiler generates per app:
 * com.android.databinding:library ships ViewDataBinding compiled against it but
 * without it, so hand-written bindings need this to compile and run.
 */
public interface DataBindingComponent {
}
