/*
 * Groups a shared contact list into lettered sections for an expandable list that can use multiple
 * choice. regroup files each contact under the first letter of its notes, uppercased, or under #
 * otherwise; it skips contacts with empty notes, sorts the sections ignoring case and moves # to
 * the end. An internal DataSetObserver, kept registered last, makes every notifyDataSetChanged
 * rebuild the groups before other observers refresh. update triggers this when an observed
 * Observable changes. Check state lives in checkedItems, keyed by Contact and kept apart from the
 * views.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.StringUtils;

import contacts.Contact;
import contacts.ContactType;
import contacts.ContactHelper;

import app.contact.widget.ContactViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import ng.stn.app.enterprise.R;

public class GroupedContactAdapter extends BaseExpandableListAdapter implements Observer{
    private List<Contact> contacts;

    /* The context of the adapter */
    private final Context context;
    /**
     * Holds only checked contacts; unchecking removes the key instead of storing false.
     */
    HashMap<Contact, Boolean> checkedItems = new HashMap<>();

    /* Layout inflater */
    private final LayoutInflater inflater;
    /**
     * Receives every contact bound in getChildView.
     */
    HashMap<Contact, Boolean> seenItems = new HashMap<>();
    /**
     * Maps each section letter to its contacts, in display order; group positions are indexes into
     * its key order.
     */
    LinkedHashMap<String, ArrayList<Contact>> groupedContacts = new LinkedHashMap<>();
    int avatarTextSize = 16;
    private Drawable defaultAvatar;

    public GroupedContactAdapter(Context context, List<Contact> contacts)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        this.defaultAvatar = context.getDrawable(R.drawable.set_about_logo);
        this.contacts = contacts;
        super.registerDataSetObserver(this.dataSetObserver);
        regroup();
    }

    public void clearChecked() {
        checkedItems.clear();
    }

    public ArrayList<Contact> getCheckedContacts() {
        ArrayList<Contact> checked = new ArrayList<>();
        checked.addAll(checkedItems.keySet());
        return checked;
    }

    /**
     * Counts only grouped contacts, so contacts skipped for empty notes don't matter; with no
     * groups it returns true.
     */
    public boolean isAllChecked() {
        for (int i = 0; i < this.getGroupCount(); i++) {
            for (int childPos = 0; childPos < this.getChildrenCount(i); childPos++) {
                Object obj = this.getChild(i, childPos);
                if (!checkedItems.containsKey(obj)) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isChecked(Contact contact) {
        boolean result = false;
        try {
            // get returns null for an unchecked contact, and unboxing that null throws
            // NullPointerException, which leaves result false.
            result = checkedItems.get(contact);
        }
        catch (NullPointerException ex) {

        }
        return result;
    }

    public void setChecked(View view, Contact contact, boolean checked) {
        if (checked)
            checkedItems.put(contact, checked);
        else
            checkedItems.remove(contact);
        // view may be null when only the state should change; otherwise its tag must be a
        // ContactViewHolder.
        if (view != null)
            ((ContactViewHolder)view.getTag()).checkBox.setChecked(checked);
    }

    public void checkAll() {
        // Clears first so the map ends up holding exactly the contacts currently shown.
        checkedItems.clear();
        for (int i = 0; i < this.getGroupCount(); i++) {
            for (int childPos = 0; childPos < this.getChildrenCount(i); childPos++) {
                Contact obj = (Contact) this.getChild(i, childPos);
                checkedItems.put(obj, true);
            }
        }
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The key set is copied to an array on every call. groupPosition must be below getGroupCount().
        String group = (String)groupedContacts.keySet().toArray()[groupPosition];
        List<Contact> groupItems = groupedContacts.get(group);
        return groupItems.get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Contact contact = (Contact)getChild(groupPosition, childPosition);
        // The id is the hash of the contact's lookup key.
        return contact.getLookupKey().hashCode();
    }

    private void bindTextAvatar(ContactViewHolder holder, Contact contact)
    {
        holder.avatarText.setText(contact.getShortName());
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
    }
    
    private void bindChild(ContactViewHolder holder, Contact contact, ListView listview)
    {
        String displayName = contact.getDisplayName();
        String lookupKey = contact.getLookupKey();
        holder.checkBox.setTag(contact);
        holder.displayName.setText(displayName);
        // adjust the checkbox visibility depend on the choice mode

        final int choiceMode = listview.getChoiceMode();
        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE)
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean checked = isChecked(contact);
            holder.checkBox.setChecked(checked);
        }
        else
        {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Local contacts show the type marker; other contacts keep its space but hide it.
        holder.contactType.setVisibility(contact.getContactType() == ContactType.CONTACT_TYPE_LOCAL ? View.VISIBLE : View.INVISIBLE);
        String photoId = contact.getPhotoId();
        // With a photo id the shared helper draws the avatar; without one the short name is shown
        // as text.
        if (!StringUtils.isEmpty(photoId))
        {

            ContactHelper.showContactAvatar(context, holder.avatarImage, holder.avatarText, contact, contact.getDisplayName());
        }
        else
        {
            bindTextAvatar(holder, contact);
        }
    }

    private void regroup()
    {
        // Alias of groupedContacts, so this clear empties the live map before it is refilled.
        LinkedHashMap<String, ArrayList<Contact>> group2contact = groupedContacts;
        group2contact.clear();

        // Locks the list object itself, so a writer holding the same lock can't change it
        // mid-iteration.
        synchronized(this.contacts) {
            for (Contact contact : this.contacts) {
                String notes = contact.getNotes();
                if (StringUtils.isEmpty(notes))
                {
                    // bad entry
                    continue;
                }
                String group = "#";
                if(StringUtils.startsWithLetter(notes))
                    group = notes.substring(0,1).toUpperCase();
                ArrayList<Contact> groupedContact = group2contact.get(group);
                if (groupedContact == null)
                {
                    groupedContact = new ArrayList<>();
                    group2contact.put(group, groupedContact);
                }
                groupedContact.add(contact);
            }

            // resort
            Set<Map.Entry<String, ArrayList<Contact>>> entries = group2contact.entrySet();
            // The entries are copied into a list before the map is cleared, then put back in
            // sorted order.
            List<Map.Entry<String, ArrayList<Contact>>> entryList = new ArrayList<Map.Entry<String, ArrayList<Contact>>>(entries);
            groupedContacts.clear();
            Collections.sort(entryList, new Comparator<Map.Entry<String, ArrayList<Contact>>>() {
                @Override
                public int compare(Map.Entry<String, ArrayList<Contact>> o1, Map.Entry<String, ArrayList<Contact>> o2) {
                    String key1 = o1.getKey();
                    String key2 = o2.getKey();
                    if (key2 != null) {
                        // Keys are single uppercase letters or #, and # sorts before letters here,
                        // which is why it is moved afterwards.
                        return key1.compareToIgnoreCase(key2);
                    }
                    return 1;
                }
            });
            for (Map.Entry<String, ArrayList<Contact>> item : entryList) {
                groupedContacts.put(item.getKey(), item.getValue());
            }
            // post handling the # group
            ArrayList<Contact> sharpGroup = groupedContacts.get("#");
            if (sharpGroup != null) {
                groupedContacts.remove("#");
                // Removing and re-putting moves # to the end of the insertion order, e.g. #, A, K
                // becomes A, K, #.
                groupedContacts.put("#", sharpGroup);
            }
        }
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {
        ContactViewHolder holder;
        if (view == null)
        {
            holder = new ContactViewHolder();

            view = this.inflater.inflate(R.layout.activity_contacts_lvitem, null);
            /*
             * extract photo and names index
             */
            holder.checkBox = view.findViewById(R.id.contacts_item_radiobox);
            holder.displayName = view.findViewById(R.id.contacts_item_textView_displayname);
            holder.avatarText = view.findViewById(R.id.user_avatar_text);
            holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

            holder.avatarImage = view.findViewById(R.id.user_avatar_image);
            holder.contactType = view.findViewById(R.id.contacts_item_cotacttype);
            view.setTag(holder);

        }
        else
        {
            holder = (ContactViewHolder) view.getTag();
            // A reused row drops its old image before the new contact is bound.
            holder.avatarImage.setImageDrawable(null);
        }

        Contact contact = (Contact) getChild(groupPosition, childPosition);
        // The parent is cast to ListView so bindChild can read its choice mode.
        bindChild(holder, contact, (ListView) viewGroup);
        seenItems.put(contact, true);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String group = (String)groupedContacts.keySet().toArray()[groupPosition];
        List<Contact> groupItems = groupedContacts.get(group);
        return groupItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupedContacts.keySet().toArray()[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupedContacts.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call; convertView is not reused.
        View groupView = this.inflater.inflate(R.layout.view_contact_group, parent, false);
        // Example: group A with 3 children gives "A( 3 )", and the span shrinks "( 3 )" to 70%
        // size.
        String txt = getGroup(groupPosition) + "( " + this.getChildrenCount(groupPosition) + " )";
        SpannableString ss2 = new SpannableString(txt);
        ss2.setSpan(new RelativeSizeSpan(0.7f),txt.indexOf("("), txt.indexOf(")")+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView textView = groupView.findViewById(R.id.view_list_header_title);
        textView.setText(ss2);
        ImageView imageView2 = groupView.findViewById(R.id.group_indicator);
        return groupView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Always false, so the list treats the adapter as non-empty even with no groups.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable notifies observers from the last registered to the first, so re-adding
        // the internal observer after each new one keeps regrouping ahead of view refreshes.
        unregisterDataSetObserver(dataSetObserver);
        super.registerDataSetObserver(observer);
        super.registerDataSetObserver(dataSetObserver);
    }

    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Runs on every notifyDataSetChanged and rebuilds the groups from the current contact
            // list.
            GroupedContactAdapter.this.regroup();
        }
    };

    /**
     * Regroups through the internal observer, then tells the attached views.
     */
    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();
    }
}
