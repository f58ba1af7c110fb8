package popup;

/**
 * Told which item of a popup (e.g. the award picker) was tapped: the popup, the item's position
 * and its text ("" where items have none).
 */
public interface onPopupItemClickListener {
    void onPopupItemClick(Popup popup, short position, String value);
}
