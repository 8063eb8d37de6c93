/*
 * Single-method callback reporting whether an object is ready for use.
 */
package callbacks;

public interface Readiness {
    boolean isReady();
}
