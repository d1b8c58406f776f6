/*
 * Receives pointer events with a drag flag, key codes and command bytes.
 */
package unnamed;

public interface InputHandler {
	public void onPointerEvent(int x, int y, boolean isDragEvent);

	public void onKeyPressed(int keyCode);

	public void onCommand(byte cmdCode);
}
