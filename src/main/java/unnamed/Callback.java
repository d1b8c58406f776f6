/*
 * Receives either a selected action number or a cancellation.
 */
package unnamed;

public interface Callback {

    public void onSelect(int action);

    public void onCancel();
}
