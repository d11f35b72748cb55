/*
 * Immutable pairing of a value with the title displayed for it; both are fixed at construction.
 */
package app.telescope;

/**
 * One option of a DropdownPanel: the value it stands for and the title shown.
 */
public class OptionItem {
    private final String value;
    private final String title;

    public OptionItem(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
