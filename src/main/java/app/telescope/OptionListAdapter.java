/*
 * Adapter that shows each OptionItem title uppercased in the optionItem layout. The row at the
 * SelectableList's selected index is marked selected, and rows are recycled through a ViewHolder
 * kept in the view tag.
 */
package app.telescope;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class OptionListAdapter extends ArrayAdapter<OptionItem> {

    private final LayoutInflater inflater;
    private final SelectableList selection;

    OptionListAdapter(Context context, SelectableList selectableList) {
        super(context, res.Layouts.optionItem, selectableList.getItems());
        selection = selectableList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already carries its holder in the tag, so findViewById runs once per
        // inflated row.
        if (view == null) {
            view = inflater.inflate(res.Layouts.optionItem, parent, false);
            holder = new ViewHolder();
            holder.label = view.findViewById(res.Ids.optionText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        OptionItem option = getItem(position);
        // toUpperCase uses the device's default locale.
        holder.label.setText(option.getTitle().toUpperCase());
        // Selection is set on every bind, so a recycled row does not keep the previous highlight.
        holder.label.setSelected(position == selection.getSelectedIndex());

        return view;
    }

    private static class ViewHolder {
        TextView label;
    }

}
