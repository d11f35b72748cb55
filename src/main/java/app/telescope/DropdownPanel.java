/*
 * Builds a ListView of options inside a given container, and the selected entry is marked through
 * OptionListAdapter. On a tap it passes the tapped OptionItem to the listener and empties the
 * container. All views take their context from Pasa_N_Ac.getContext().
 */
package app.telescope;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.adhelper.Pasa_N_Ac;

@SuppressWarnings("WeakerAccess")
public class DropdownPanel {

    private OnOptionSelectedListener listener;

    /**
     * Scales by horizontal xdpi over 160 and rounds. For example, 16dp at 320 xdpi gives 32px.
     */
    public int dpToPixels(int dpValue) {
        float dpi = Pasa_N_Ac.getContext().getResources().getDisplayMetrics().xdpi;
        return Math.round(dpValue * (dpi / 160f));
    }

    public void setListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void show(final ViewGroup container, final SelectableList selection) {
        ListView listView = new ListView(Pasa_N_Ac.getContext());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundResource(res.Drawables.dropdownBackground);
        listView.setPadding(0, dpToPixels(16), 0, dpToPixels(16));
        OptionListAdapter adapter = new OptionListAdapter(Pasa_N_Ac.getContext(), selection);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // The item is looked up in the selection's list by position, matching the list the
                // adapter shows. removeAllViews drops every child of the container, not only this
                // list.
                if (listener != null) listener.onOptionSelected((OptionItem) selection.getItems().get(position));
                container.removeAllViews();
            }
        });
        // Each call adds another list, and nothing removes an earlier one first.
        container.addView(listView);
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionItem option);
    }
}
