/*
 * Listener with two int callbacks, one for a changed value, one for a cleared one.
 */
package unnamed;

public interface ValueListener2 {
    void onValueChanged(int i);
    void onValueCleared(int i);
}
