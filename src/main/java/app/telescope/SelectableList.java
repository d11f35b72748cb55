/*
 * Pairs a raw list of items with the index of the selected one. The list is kept as passed, so a
 * caller's later changes show through getItems, and the index is not checked against the size.
 */
package app.telescope;

import java.util.List;

public class SelectableList {
    private int selectedIndex;
    private final List items;

    public SelectableList(List items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List getItems() {
        return items;
    }
}
