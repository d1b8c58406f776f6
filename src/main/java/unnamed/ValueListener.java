package unnamed;

public interface ValueListener {
    /**
     * Called when an OptionDialog closes, with the choice (0 yes/OK, -1 no) and the dialog's type.
     */
    void onValueChanged(int choice, byte type);
}
