/*
 * Callback that hands a single boolean to its implementer when something is toggled.
 */
package unnamed;

public interface BoolListener {
    void onToggle(boolean flag);
}
