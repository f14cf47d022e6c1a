/*
 * Builds a single-choice phone number picker on an expandable list. regroup flattens the contacts
 * into one row list in which a synthetic header contact comes before each letter group, so headers
 * and contacts are both groups, and each contact expands into its phone and SIP numbers. A header
 * is recognized by a lookup key that starts with headerKeyPrefix, which getChild, getChildrenCount
 * and getGroupType each test. An internal DataSetObserver, kept registered last, rebuilds the rows
 * on each notifyDataSetChanged, and checkedIds holds at most one selected number id.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.StringUtils;

import contacts.Contact;
import contacts.ContactType;

import app.contact.widget.ContactViewHolder;
import app.contact.widget.PhoneViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ng.stn.app.enterprise.R;

public class PhoneSelectAdapter extends BaseExpandableListAdapter {

    /**
     * Flattened list of header and contact rows; a group position is an index into it.
     */
    private List<Contact> rows = new ArrayList<>();
    private Context context;
    int avatarTextSize = 16;
    /**
     * Source list; regroup reads it while holding its lock.
     */
    private List<Contact> contacts;
    // lookup-key prefix that marks the letter header rows
    final String headerKeyPrefix = "2147482647";
    /**
     * Photo bitmaps by photo id, kept for the adapter's lifetime; a failed load isn't stored and
     * is retried on the next bind.
     */
    private final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * setChecked keeps at most one entry here.
     */
    HashMap<Long, Boolean> checkedIds = new HashMap<>();
    private final LayoutInflater inflater;

    public PhoneSelectAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
        avatarTextSize = this.context.getResources().getInteger(R.integer.contact_avatar_textsize);

        super.registerDataSetObserver(this.dataSetObserver);
        regroup();

    }

    public boolean isChecked(long lookupId) {
        Object checkedState = checkedIds.get(lookupId);
        // Ids that were never set read as unchecked.
        return checkedState == null ? false : ((Boolean) checkedState).booleanValue();
    }

    public boolean setChecked(long lookupId, boolean checked) {
        // Clearing first makes selection single: checking one number drops any other, and
        // setChecked(id, false) leaves only that id, marked false.
        checkedIds.clear();
        checkedIds.put(lookupId, checked);
        return checked;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Contact.LabeledValue labeledValue = (Contact.LabeledValue)getChild(groupPosition, childPosition);
        return labeledValue.getItemId();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        Contact group = (Contact) getGroup(groupPosition);
        // Headers have no children, so this null is only reached if a caller asks anyway.
        if (group.getLookupKey().startsWith(headerKeyPrefix))
            return null;

        // Child positions index the contact's combined list of phone and SIP numbers.
        return group.getPhoneAndSipNumbers().get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void bindContact(ContactViewHolder holder, Contact contact, ListView listview)
    {
        String displayName = contact.getDisplayName();
        String lookupKey = contact.getLookupKey();
        // Contact rows never show a checkbox; selection happens on the number rows.
        holder.checkBox.setVisibility(View.GONE);
        holder.displayName.setText(displayName);

        Bitmap bitmap = null;
        String photoId = contact.getPhotoId();
        if (!TextUtils.isEmpty(photoId)) {
            bitmap = bitmapCache.get(photoId);
            // The first bind for a photo id loads it through Contact.loadPhoto from the contacts
            // provider and caches the bitmap.
            if (bitmap == null) {
                Contact.Photo photo = contact.loadPhoto(context, ContactsContract.Contacts.CONTENT_URI, photoId, false);
                if (photo != null) {
                    bitmapCache.put(photoId, photo.bitmap);
                    bitmap = photo.bitmap;
                }
            }

        }
        holder.contactType.setVisibility(contact.getContactType() == ContactType.CONTACT_TYPE_LOCAL ? View.VISIBLE : View.INVISIBLE);
        // With no photo id or no loaded bitmap, the row falls back to the short name as text.
        if (bitmap == null) {
            holder.avatarText.setText(contact.getShortName());
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        }
        else
        {
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarImage.setImageBitmap(bitmap);
            holder.avatarText.setVisibility(View.GONE);
        }
    }

    private void regroup()
    {
        LinkedHashMap<String, ArrayList<Contact>> tempGroupedContacts = new LinkedHashMap<String, ArrayList<Contact>>();
        rows.clear();
        synchronized(this.contacts) {
            // Numbers the headers, appending 1, 2, 3… to headerKeyPrefix so each header key is
            // distinct.
            int otherId = 1;
            for (Contact contact : this.contacts) {
                String notes;
                // Extension contacts group by display name and other contacts by notes; empty
                // values fall under #.
                if (contact.getContactType() == ContactType.CONTACT_TYPE_EXTENSION) {
                    notes = contact.getDisplayName();
                } else
                    notes = contact.getNotes();
                if (StringUtils.isEmpty(notes))
                    notes = "#";
                // The first character isn't case-folded, so notes beginning with a and with A form
                // separate groups.
                String group = notes.substring(0, 1);
                if(!StringUtils.startsWithLetter(notes))
                    group = "#";
                // Groups keep the order in which their first contact appears; no sorting happens
                // here.
                ArrayList<Contact> groupedContact = tempGroupedContacts.get(group);
                if (groupedContact == null)
                {
                    groupedContact = new ArrayList<>();
                    tempGroupedContacts.put(group, groupedContact);
                }
                groupedContact.add(contact);
            }
            // post handling the # group
            ArrayList<Contact> sharpGroup = tempGroupedContacts.get("#");
            if (sharpGroup != null) {
                tempGroupedContacts.remove("#");
                // Re-putting moves # to the end of the insertion order.
                tempGroupedContacts.put("#", sharpGroup);
            }

            // flatten into header rows followed by their contacts
            Set<Map.Entry<String, ArrayList<Contact>>> entries = tempGroupedContacts.entrySet();
            List<Map.Entry<String, ArrayList<Contact>>> entryList = new ArrayList<Map.Entry<String, ArrayList<Contact>>>(entries);
            tempGroupedContacts.clear();
            for (Map.Entry<String, ArrayList<Contact>> item : entryList) {
                ArrayList<Contact> items = item.getValue();
                if (items.size() > 0)
                {
                    // Example: key B with 2 contacts adds a header whose display name is B(2),
                    // followed by those 2 contacts.
                    Contact groupItem = new Contact(headerKeyPrefix + otherId++, item.getKey() + "(" +items.size() + ")");
                    groupItem.setNotes(item.getKey());
                    rows.add(groupItem);
                    rows.addAll(items);
                }
            }
        }
    }

    /**
     * Registered last, as registerDataSetObserver ensures, so it rebuilds the rows before other
     * observers read them.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            PhoneSelectAdapter.this.regroup();
        }
    };

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable notifies in reverse registration order; moving the internal observer
        // to the end keeps regrouping first.
        unregisterDataSetObserver(dataSetObserver);
        super.registerDataSetObserver(observer);
        super.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Contact group = (Contact) getGroup(groupPosition);
        // Header rows return 0 and so never expand.
        if (group.getLookupKey().startsWith(headerKeyPrefix))
            return 0;

        return group.getPhoneAndSipNumbers().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return rows.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return rows.size();
    }

    final int headerType = 0;
    final int itemType = 1;

    @Override
    public int getGroupType(int groupPosition) {
        Contact group = (Contact) getGroup(groupPosition);
        if (group.getLookupKey().startsWith(headerKeyPrefix))
            return headerType;

        return itemType;
    }

    @Override
    public int getGroupTypeCount() {
        // Two types, letter headers and contact rows, matching getGroupType.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions and shift whenever the rows are rebuilt.
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        PhoneViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_main_phone_select_fragment_childitem, null);
            holder = new PhoneViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.child_item_title);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.phone_item_check);
            convertView.setTag(holder);
        } else {
            holder = (PhoneViewHolder) convertView.getTag();
        }

        Contact.LabeledValue labeledValue = (Contact.LabeledValue)getChild(groupPosition, childPosition);
        holder.title.setText(labeledValue.getValue());
        // The checkbox reflects checkedIds for this number's item id.
        holder.checkBox.setChecked(isChecked(labeledValue.getItemId()));

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Contact group = (Contact) getGroup(groupPosition);
        // Header rows get the section layout, and the count in parentheses is drawn at 70% size,
        // e.g. "(2)" in B(2).
        if (getGroupType(groupPosition) == headerType) {
            View groupView = this.inflater.inflate(R.layout.view_contact_group, parent, false);
            TextView textView = groupView.findViewById(R.id.view_list_header_title);
            ImageView imageView2 = groupView.findViewById(R.id.group_indicator);
            String txt = group.getDisplayName();
            SpannableString ss2 = new SpannableString(txt);
            ss2.setSpan(new RelativeSizeSpan(0.7f), txt.indexOf("("), txt.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            textView.setText(ss2);
            return groupView;
        }
        ContactViewHolder holder;
        holder = new ContactViewHolder();

        // Contact rows inflate a fresh view every time rather than reusing convertView.
        convertView = this.inflater.inflate(R.layout.activity_contacts_lvitem, null);
            /*
             * extract photo and names index
             */
        holder.checkBox = convertView.findViewById(R.id.contacts_item_radiobox);
        holder.displayName = convertView.findViewById(R.id.contacts_item_textView_displayname);
        holder.avatarText = convertView.findViewById(R.id.user_avatar_text);
        holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

        holder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
        holder.contactType = convertView.findViewById(R.id.contacts_item_cotacttype);
        convertView.setTag(holder);
        bindContact(holder, group, (ListView) parent);

        return convertView;
    }
}
