package dialogboxInterface;

/**
 * Told when the button of a list dialog box is pressed.
 */
public interface OnClickListener {
    void onClick();
}
