/*
 * Stand-in for the AndroidX data-binding runtime (not served by the Maven registry): the component
 * type that the binder mappers take. No layout of this app binds adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
