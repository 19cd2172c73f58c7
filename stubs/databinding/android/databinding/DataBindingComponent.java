package android.databinding;

/**
 * Stand-in for the data-binding runtime: the component type that generated bindings pass on.
 */
public interface DataBindingComponent {
}
