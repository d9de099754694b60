package dalvovia.com.spokeomobile.activity.contacts;

import dalvovia.com.spokeomobile.activity.contacts.updates.UpdateKey;

/**
 * Selection changes are reported by UpdateKey, the same type for both select and deselect.
 */
public interface ItemSelectionListener {
    /**
     * Notification that the user has selected an item
     */
    void onItemSelected(UpdateKey item);

    /**
     * Notification that the user has deselected an item that was previously selected
     */
    void onItemDeselected(UpdateKey item);
}
