package unnamed;

public interface ValueListener {
    /**
     * Called with an integer code and the new byte value.
     */
    void onValueChanged(int code, byte value);
}
