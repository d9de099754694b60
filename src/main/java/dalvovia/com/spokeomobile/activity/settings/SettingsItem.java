package dalvovia.com.spokeomobile.activity.settings;

import dalvovia.com.spokeomobile.util.Constants;

/**
 * One row of a settings list. For link rows the on-text holds the URL; toggle rows show the on- or
 * off-text for their checked state and carry the preference key they write.
 */
public class SettingsItem {

    public enum ItemType {
        header, divider, activity, toggle, link, info, upgradeLink, logout, spannedText
    }

    private final ItemType type;
    private String title;
    private String onText;
    private String offText;
    private CharSequence text;
    private Class<?> activityClass;
    private boolean checked;
    private boolean arrow;
    private Constants.PrefKey key;

    public SettingsItem(String title, String onText, ItemType type) {
        this.title = title;
        this.onText = onText;
        this.type = type;
    }

    public SettingsItem(ItemType type) {
        this.type = type;
    }

    public SettingsItem(String title, String onText, Class<?> activityClass, ItemType type) {
        this(title, onText, type);
        this.activityClass = activityClass;
    }

    /**
     * A row showing styled text, whose clickable spans stay tappable.
     */
    public SettingsItem(CharSequence text) {
        this.text = text;
        this.type = ItemType.spannedText;
    }

    public ItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getOnText() {
        return onText;
    }

    public void setOnText(String onText) {
        this.onText = onText;
    }

    public String getOffText() {
        return offText;
    }

    public void setOffText(String offText) {
        this.offText = offText;
    }

    public CharSequence getText() {
        return text;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCheckedFlag(boolean checked) {
        setChecked(checked);
    }

    public Constants.PrefKey getKey() {
        return key;
    }

    public void setKey(Constants.PrefKey key) {
        this.key = key;
    }

    public void showArrow() {
        arrow = true;
    }

    public boolean hasArrow() {
        return arrow;
    }
}
