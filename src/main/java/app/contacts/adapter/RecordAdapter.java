package app.contacts.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.CheckableItem;

import java.io.File;
import java.util.ArrayList;

import ng.stn.app.enterprise.R;

/**
 * Recording files: name and time of each; the check boxes show while the list is in multiple
 * choice mode.
 */
public class RecordAdapter extends BaseAdapter {
    Context context;
    ArrayList<CheckableItem<File>> records;

    public RecordAdapter(Context context, ArrayList<CheckableItem<File>> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.record_file_item, parent, false);
        }
        CheckableItem<File> item = records.get(position);
        File file = item.getValue();
        ((TextView) convertView.findViewById(R.id.record_item_name)).setText(file.getName());
        ((TextView) convertView.findViewById(R.id.record_item_time))
                .setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()));
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.record_item_check);
        boolean multiple = ((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
        checkBox.setVisibility(multiple ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.isChecked());
        return convertView;
    }
}
