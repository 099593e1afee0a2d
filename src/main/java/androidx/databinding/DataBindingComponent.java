package androidx.databinding;

/**
 * The component interface the data-binding compiler writes in a Gradle build; the app's bindings use no binding
 * adapters that need an instance, so it declares nothing.
 */
public interface DataBindingComponent {
}
