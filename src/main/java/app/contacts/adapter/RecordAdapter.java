/*
 * Binds each checkable recording file to a record_file_item row showing its file name and
 * last-modified time, formatted as yyyy-MM-dd HH:mm:ss. The row's check box shows only while the
 * hosting ListView is in multiple-choice mode, and its checked state is copied from the
 * CheckableItem on every bind rather than kept in the view.
 */
package app.contacts.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.contact.widget.ContextListAdapter;
import app.contacts.CheckableItem;

import java.io.File;
import java.util.ArrayList;

import ng.stn.app.enterprise.R;

/**
 * Recording files: name and time of each; the check boxes show while the list is in multiple
 * choice mode.
 */
public class RecordAdapter extends ContextListAdapter<CheckableItem<File>> {

    public RecordAdapter(Context context, ArrayList<CheckableItem<File>> records) {
        super(context, records);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every view in it is set again below, so nothing from its
        // previous item is left showing.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.record_file_item, parent, false);
        }
        CheckableItem<File> item = getItem(position);
        File file = item.getValue();
        ((TextView) convertView.findViewById(R.id.record_item_name)).setText(file.getName());
        ((TextView) convertView.findViewById(R.id.record_item_time))
                .setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()));
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.record_item_check);
        // The cast needs the parent to be a ListView; the mode is read on each bind, so after
        // switching choice mode a refresh shows or hides every box.
        boolean multiple = ((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
        checkBox.setVisibility(multiple ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.isChecked());
        return convertView;
    }
}
