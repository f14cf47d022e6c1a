/*
 * Reuses the contacts tab layout for number picking by overriding the four hooks with other pages,
 * labels and menu. onItemClick reads the tapped row's view holder and returns its number, then
 * finishes the host.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.contact.widget.ContactTag;
import app.contact.widget.FriendViewHolder;

import ng.stn.app.enterprise.R;

/**
 * The number picker (transfer): phone contacts, the PBX directory and starred contacts as tabs.
 * A tapped row's number is returned to the host activity as the result (number, contactid,
 * contacttype, displayname) and the activity finishes.
 */
public class NumberSelectFragment extends ContactsTabFragment implements AdapterView.OnItemClickListener {

    @Override
    BaseFragment[] createPages() {
        // The order must match titles below, since page i is shown for tab i.
        return new BaseFragment[]{new ContactsFragment2(), new ExtensionFragment(), new StarredContactsFragment()};
    }

    @Override
    int[] titles() {
        return new int[]{R.string.tab_contacts_phone, R.string.tab_contacts_directory, R.string.tab_contacts_starred};
    }

    @Override
    int menu() {
        return R.menu.menu_transfer;
    }

    @Override
    int searchItem() {
        return R.id.menu_transfer_search;
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base has set its own title, so this replaces it and adds the Up arrow
        // that goes back.
        setupToolbar(view, getString(R.string.number_select_title), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object holder = view.getTag();
        // Rows without a FriendViewHolder, or whose number view carries no ContactTag, are
        // ignored, so such taps leave the picker open.
        if (!(holder instanceof FriendViewHolder) || !(((FriendViewHolder) holder).number.getTag() instanceof ContactTag)) {
            return;
        }
        ContactTag tag = (ContactTag) ((FriendViewHolder) holder).number.getTag();
        Intent data = new Intent();
        data.putExtra("number", tag.number);
        data.putExtra("contactid", tag.id);
        // The type is sent as its ordinal, so the receiver maps it back through the enum's order.
        data.putExtra("contacttype", tag.type.ordinal());
        data.putExtra("displayname", tag.name);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
