/*
 * Edits one address-book entry in either the system contacts store or the app's local contact
 * store, chosen by the integer ordinal in contactType. onCreateView reads the launch arguments.
 * onViewCreated then builds the SIP and phone lists with initViews and fills the form from storage
 * with loadContact, so the adapters exist before any row is added. While the screen is open, row
 * edits, row removals and the IM picker keep the shared sips, phones and deletedItems lists and
 * selectedImId in step. A save menu item calls buildContact to turn the form into a Contact whose
 * items carry add or delete actions, writes it through ContactHelper, links the guard extension
 * and the remote row to the resulting id, and finishes the activity.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.ellazo.javabean.ContactExtensionGuard;
import com.ellazo.javabean.ContactSubExtension;
import com.ellazo.javabean.ContactSubExtension.ExTensionType;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.SlideDeleteListView;

import app.contact.widget.ExtensionView;
import app.contact.widget.PhoneItemView;
import app.contacts.StringUtils;

import contacts.Contact;
import contacts.Contact.LabeledValue;
import contacts.ContactHelper;
import contacts.ContactItem;
import contacts.ContactItem.ItemAction;
import contacts.ContactType;
import contacts.PermissionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * Acts as click listener for its own buttons and for each row's action button, as delete listener
 * for both lists, and as text watcher for every row.
 */
public class ContactEditFragment extends BaseFragment implements View.OnClickListener, SlideDeleteListView.SlideDeleteListener, PhoneItemView.OnPhoneChangedListener {
  SlideDeleteListView phoneList, sipList;
  /**
   * Backing list of the SIP rows. The SIP adapter holds this same list, so each change here must
   * be followed by sipAdapter.notifyDataSetChanged().
   */
  List<ContactItem> sips = new ArrayList<ContactItem>();
  /**
   * Backing list of the phone rows, shared with phoneAdapter in the same way.
   */
  List<ContactItem> phones = new ArrayList<ContactItem>();
  /**
   * Stored items the user removed; buildContact turns each into a delete action on save. Only
   * items with a positive id are added here.
   */
  List<Contact.LabeledValue> deletedItems = new ArrayList<>();
  ContactItemAdapter phoneAdapter = null, sipAdapter = null;
  /**
   * Ordinal of ContactType that says which store the contact was loaded from, and so which save
   * path counts as an in-place update.
   */
  int contactType;
  /**
   * Row id in the remote contacts table that updateRemoteContact points at the saved contact; a
   * value of 0 or below skips that update.
   */
  int remoteId;
  /**
   * Held as a string and parsed with a default of -1; a result of 0 or less means a new contact.
   */
  String contactId = "-1";
  private Contact contact = null;
  String contactName = "", contactPhone = "";
  boolean actionPending = false;

  ContactSubExtension extension;
  LinearLayout extensionContent;
  String[] extensionTypes;
  TextView extensionText;
  /**
   * When set, saving requires an IM address and the toolbar uses the friend titles.
   */
  boolean isFriend;

  /**
   * Request code for PortActivityImSelect; NO_IM is the selectedImId value that means no SIP row
   * is chosen as IM.
   */
  final int REQUEST_IM_SELECT = 324;
  final int NO_IM = -4329;

  /**
   * Points the remote row at the saved contact by updating the URI made from contentUri with rowId
   * appended. Nothing happens for a rowId of 0 or below.
   */
  private void updateRemoteContact(int rowId, long newId, int contactType, String name) {
    if (rowId > 0) {
      ContentValues values = new ContentValues();
      values.put("rcontact_id", newId);
      values.put("rcontact_type", contactType);

      // The display name column is only written for a non-empty name, so an empty name leaves the
      // stored one in place.
      if(!TextUtils.isEmpty(name))
        values.put("remote_display_name", name);

      Uri insertUri = ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, rowId);
      getActivity().getContentResolver().update(insertUri, values, null, null);
    }
  }

  /**
   * Builds a Contact with the same id from the form fields. It reuses the loaded contact's items
   * so they keep their ids, and marks items made here with ACTION_ADD and the cleared IM and
   * removed rows with ACTION_DEL. Reused items keep whatever action they already had. Must be
   * called while the view exists, since it reads every field through getView().
   */
  private Contact buildContact() {
    Contact newContact = new Contact(contactId);

    String familyName = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_familyname)).getText()
        .toString();
    String givenName = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_givingname)).getText()
        .toString();
    String company = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_usercompany)).getText()
        .toString();
    String title = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_userdepartment)).getText()
        .toString();
    String department = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_usertitle)).getText()
        .toString();

    String im = ((TextView) getView().findViewById(R.id.contact_fragment_edit_im)).getText().toString();

    Contact.InstantMessage imitem = null;
    if (contact != null) {
      imitem = contact.getSipInstantMessage();
    }
    // An existing IM whose field is empty becomes a delete; its data is still overwritten with the
    // empty text.
    if (imitem != null) {

      if (TextUtils.isEmpty(im)) {
        imitem.setAction(ItemAction.ACTION_DEL);
      }

      imitem.setData(im);

    } else if (!TextUtils.isEmpty(im)) {
      // A new IM is only built when the field has text. It uses protocol -1 with the custom
      // protocol "ellazo_sip", and id -1 so it is inserted.
      imitem = new Contact.InstantMessage(-1, im, 1, null);
      imitem.setProtocol(-1);
      imitem.setCustomProtocol("ellazo_sip");
      imitem.setAction(ItemAction.ACTION_ADD);
    }
    if (imitem != null) {
      newContact.addInstantMessage(imitem);
    }
    Contact.StructuredName name = null;

    // Only the first name entry of the loaded contact is reused and updated; a contact without one
    // gets a fresh name marked for insert.
    if (contact != null) {
      List<ContactItem> names = contact.getNames();

      if (names != null) {
        Iterator<ContactItem> iterator = names.iterator();
        if (iterator.hasNext()) {
          name = (Contact.StructuredName) iterator.next();
        }
      }
    }

    if (name == null) {
      name = new Contact.StructuredName(-1, null, 0, null);
      name.setAction(ItemAction.ACTION_ADD);
    }

    name.setFamilyName(familyName);
    name.setGivenName(givenName);
    newContact.addName(name);

    // The first Organization of the loaded contact is updated in place; otherwise a new one with
    // id -1 is marked for insert. Each built contact therefore carries exactly one organization
    // entry, even when all three fields are empty.
    Contact.Organization organization = null;
    if (contact != null) {
      List<ContactItem> items = contact.getOrganizations();
      for (ContactItem item : items) {
        if (item != null && item instanceof Contact.Organization) {
          organization = (Contact.Organization) item;
          break;
        }
      }
      if (organization != null) {
        organization.setCompany(company);
        organization.setTitle(title);
        organization.setDepartment(department);
      } else {
        organization = new Contact.Organization(-1, company, 1, null, title,
            department);
        organization.setTitle(title);
        organization.setDepartment(department);
        organization.setAction(ItemAction.ACTION_ADD);
      }
    } else {
      organization = new Contact.Organization(-1, company, 1, null, title,
          department);
      organization.setTitle(title);
      organization.setDepartment(department);
      organization.setAction(ItemAction.ACTION_ADD);
    }
    newContact.addOrganization(organization);
    // Rows added in this screen have ids of 0 or below (see newItemId), which is how they are told
    // apart from stored rows and marked for insert.
    for (ContactItem item : sips) {
      if (item != null && item instanceof Contact.SipAddress) {
        Contact.SipAddress sip = (Contact.SipAddress) item;
        if (sip.getItemId() <= 0) {
          sip.setAction(ItemAction.ACTION_ADD);
        }
        newContact.addSipAddress(sip);
      }
    }
    for (ContactItem item : phones) {
      if (item != null && item instanceof Contact.PhoneNumber) {
        Contact.PhoneNumber number = (Contact.PhoneNumber) item;
        if (number.getItemId() <= 0) {
          number.setAction(ItemAction.ACTION_ADD);
        }
        newContact.addPhone(number);
      }
    }

    // Removed rows are appended after the live ones and marked ACTION_DEL.
    Iterator<LabeledValue> iterator = deletedItems.iterator();
    while (iterator.hasNext()) {
      Contact.LabeledValue item = iterator.next();
      if (item.getItemId() > -1) {

        item.setAction(ItemAction.ACTION_DEL);

        // Anything in deletedItems that is not a SipAddress is cast to PhoneNumber, because only
        // rows from those two lists are ever added to it.
        if (item instanceof Contact.SipAddress) {
          newContact.addSipAddress((Contact.SipAddress) item);
        } else {
          newContact.addPhone((Contact.PhoneNumber) item);
        }
      }
    }

    return newContact;
  }

  /**
   * Wires the static buttons, gives each list an "add" footer row, and binds the adapters to the
   * shared lists. Must run before loadContact, which fills those lists and notifies the adapters.
   */
  private void initViews(View view) {
    phoneList = (SlideDeleteListView) view.findViewById(R.id.activity_main_contact_fragment_phones);
    sipList = (SlideDeleteListView) view.findViewById(R.id.activity_main_contact_fragment_sips);

    extensionText = (TextView) view.findViewById(R.id.activity_main_contact_fragment_lvitem_extension);

    extensionContent = (LinearLayout) view.findViewById(R.id.activity_main_contact_fragment_edit_extension_content);

    // The extension-type row opens the type dialog through onClick.
    view.findViewById(R.id.activity_main_contact_fragment_lvitem_extensiontype)
        .setOnClickListener(this::onClick);

    view.findViewById(R.id.activity_main_contact_fragment_delete)
        .setOnClickListener(this);

    view.findViewById(R.id.ll_contact_fragment_edit_im).setOnClickListener(this);

    // Both footers come from the same layout; the first adds SIP rows and the second adds phone
    // rows, each with its own label text.
    View footerView1 = activity.getLayoutInflater().inflate(R.layout.activity_main_contact_fragment_edit_footer,
        null);
    View footerView2 = activity.getLayoutInflater().inflate(R.layout.activity_main_contact_fragment_edit_footer,
        null);

    footerView1.findViewById(R.id.contact_linkman_editor_add_phone).setOnClickListener(
        new AddItemClickListener(TYPE_SIP));

    ((TextView) footerView1.findViewById(R.id.contact_linkman_editor_lable_add_phone))
        .setText(R.string.activity_main_contact_fragment_edit_addsip);

    footerView2.findViewById(R.id.contact_linkman_editor_add_phone).setOnClickListener(
        new AddItemClickListener(TYPE_PHONE));

    ((TextView) footerView2.findViewById(R.id.contact_linkman_editor_lable_add_phone))
        .setText(R.string.activity_main_contact_fragment_edit_addphone);

    sipList.addFooterView(footerView1);
    phoneList.addFooterView(footerView2);
    // The adapters wrap the fragment's lists directly, so adding to or removing from sips or
    // phones shows up after a notify.
    sipAdapter = new ContactItemAdapter(activity, sips);
    phoneAdapter = new ContactItemAdapter(activity, phones);
    sipList.setAdapter(sipAdapter, true);
    phoneList.setAdapter(phoneAdapter, true);
    // The extension section starts hidden. saveExtension still runs on save and falls back to an
    // empty guard when no extension view was placed.
    view.findViewById(R.id.activity_main_contact_fragment_extension).setVisibility(View.GONE);

  }

  KeyListener keyListener = null;
  /**
   * Item id of the SIP row whose value is the current IM address, or NO_IM. Matching by id lets
   * edits to that row's text update the IM field.
   */
  int selectedImId = NO_IM;

  final int TYPE_SIP = 0;
  final int TYPE_PHONE = 1;

  /**
   * Counts down with each new row, so rows made here get ids -1, -2, -3 and so on, unique within
   * the screen and never positive like stored ids.
   */
  int newItemId = -1;

  /**
   * Stores the guard extension for a saved contact. It takes the data from the ExtensionView
   * tagged GUARD if the dialog placed one, otherwise it uses a guard with empty door and visitor
   * passwords. It then links the guard to the given id and type. Every caller passes 1 for
   * autoAttach, which becomes the extension id.
   */
  private void saveExtension(int contactId, ContactType contactTYpe, int autoAttach) {
    ContactExtensionGuard guard = null;
    View view = extensionContent.findViewWithTag(ExTensionType.GUARD);
    if (view != null) {
      ExtensionView extensionView = (ExtensionView) view;
      guard = extensionView.getData();
    } else {
      guard = new ContactExtensionGuard();
      guard.setDoorPwd("");
      guard.setVisitorPwd("");
    }
    guard.setAttachContactId(contactId);
    guard.setAttachContactType(contactTYpe);
    guard.setExtensionId(autoAttach);
    ContactDao.saveContactSubExtension(getContext(), guard);
  }

  /**
   * Footer click handler; actionType picks which list gets a new blank row.
   */
  class AddItemClickListener implements View.OnClickListener {
    final int actionType;

    AddItemClickListener(int action) {
      actionType = action;
    }

    @Override
    public void onClick(View view) {

      switch (actionType) {
      case TYPE_SIP:
        // The new row has an empty value and the next negative id, so buildContact inserts it if
        // it is still present on save.
        sips.add(new Contact.SipAddress(newItemId--, "", 1, ""));
        sipAdapter.notifyDataSetChanged();

        break;
      case TYPE_PHONE:
        phones.add(new Contact.PhoneNumber(newItemId--, "", 1, ""));
        phoneAdapter.notifyDataSetChanged();
        break;

      }

    }

  }

  /**
   * Lists the extension type names from R.array.extension_type. The chosen index is compared with
   * ExTensionType ordinals, so the array order must match the enum order.
   */
  private void showExtensionTypeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.lable_extension_type);

    builder.setItems(extensionTypes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        extensionText.setText(extensionTypes[which]);
        if (which == ExTensionType.GUARD.ordinal()) {
          // For the guard type, any stored guard for this contact is loaded into a new
          // ExtensionView that replaces the section's content; saveExtension later reads from that
          // view.
          extension = ContactDao.findContactSubExtension(getContext(), contactId, ContactType.fromIndex(contactType),
              1, ExTensionType.GUARD);
          ExtensionView extensionView = new ExtensionView(getContext());
          if (extension != null && extension.getExtensionType() == ExTensionType.GUARD) {
            extensionView.setData((ContactExtensionGuard) extension);
          }

          extensionContent.removeAllViews();
          extensionContent.addView(extensionView);
        } else {
          // Any other type clears the section, so saveExtension falls back to an empty guard.
          extension = null;
          extensionContent.removeAllViews();
        }

      }
    }).create();
    builder.show();

  }

  /**
   * Adapter over one of the fragment's row lists; each row is a PhoneItemView bound to a
   * LabeledValue.
   */
  class ContactItemAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<ContactItem> items;

    ContactItemAdapter(Context context, List<ContactItem> items) {
      this.items = items;
      this.context = context;
      this.inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
      return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position is used as id, so ids here are not the contact item ids.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      view = convertView;
      if (view == null) {

        // A recycled view is reused as it is; this adapter creates no view type other than
        // PhoneItemView.
        view = new PhoneItemView(activity);
      }

      PhoneItemView itemView = (PhoneItemView) view;
      Contact.LabeledValue labeledValue = (Contact.LabeledValue) getItem(position);
      itemView.setPhoneNumber(labeledValue);

      // For every row, the fragment receives text changes through onNumberChanged, the action
      // click through onClick with the item as the view tag, and delete clicks.
      itemView.setIMTextWatcher(ContactEditFragment.this);
      itemView.setOnActionClick(ContactEditFragment.this);
      itemView.setOnDeleteClick(ContactEditFragment.this);

      return view;
    }

  }

  /**
   * Inserts newContact as a new contact in the chosen store and returns the id from
   * ContactHelper's lookup, or -1 when a friend has no IM. When the id is positive and an IM
   * exists, it then subscribes to presence for the IM user part.
   */
  long saveContact(Contact newContact, int contactType) {

    Contact.InstantMessage im = newContact.getSipInstantMessage();
    // A friend must have an IM with a non-empty label; otherwise a toast is shown and nothing is
    // written.
    if (isFriend && (im == null || TextUtils.isEmpty(im.getLabel()))) {
      Toast.makeText(getActivity(), R.string.request_friend_im, Toast.LENGTH_SHORT).show();
      return -1;
    }

    int contactRowId = -1;
    // The inserts return the raw contact id; the contact id is what the remote row and the
    // extension link to.
    if (contactType == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
      contactRowId = (int) ContactHelper.findContactIdForRawContactLocal(activity, ContactHelper.insertLocalContact(activity, newContact, null, true));
    } else {
      contactRowId = (int) ContactHelper.findContactIdForRawContact(activity, ContactHelper.insertSystemContact(activity, newContact, null));
    }
    if (contactRowId > 0 && im != null) {
      String label = im.getLabel();
      if (label != null) {
        // Only the part before the first "@" is subscribed, so "1001@host" gives "1001". A label
        // of just "@" splits into an empty array, which the length check catches.
        String[] split = label.split("@");
        if (split.length > 0) {
          activity.sipManager.subscribePresence(split[0], "Hello me");
        }
      }
    }
    // Callers treat any value of 0 or more as success.
    return contactRowId;
  }

  /**
   * Load contact details by contact id
   */
  void loadContact() {
    // Fills the form from storage when contactId parses to a positive id and contactType names the
    // system or local store. Otherwise, or if nothing is found, it fills the given name and one
    // SIP row from the launch arguments. Needs initViews to have run and the view to be created.
    long newContactId = StringUtils.parseLongOrDefault(contactId, -1);
    if (newContactId > 0) {
      if (contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
        contact = ContactHelper.findSystemContactById(activity, newContactId);
      } else if (contactType == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
        contact = ContactHelper.findLocalContactById(activity, newContactId);
      }
    }

    if (contact != null) {
      final List<ContactItem> sipAddresses = contact.getSipAddresses();
      if (sipAddresses != null)
        sips.addAll(sipAddresses);

      // After the stored SIP rows, one more row holding the launch phone value is appended and
      // marked for insert, so saving adds it unless the user removes it.
      final ContactItem sipAddress = new Contact.SipAddress(newItemId--, contactPhone,
          1, "");
      sipAddress.setAction(ItemAction.ACTION_ADD);
      sips.add(sipAddress);

      final List<ContactItem> numbers = contact.getPhones();
      if (numbers != null)
        phones.addAll(numbers);

      Contact.StructuredName name = null;

      List<ContactItem> names = contact.getNames();
      // The first StructuredName of the loaded contact fills the family and given name fields.
      for (ContactItem item : names) {
        if (item != null && item instanceof Contact.StructuredName) {
          name = (Contact.StructuredName) item;
          break;
        }
      }
      if (name != null) {

        ((CursorEndEditTextView) getView().findViewById(R.id.activity_main_contact_fragment_edit_familyname))
            .setTextCursorEnd(name.getFamilyName());

        ((CursorEndEditTextView) getView().findViewById(R.id.activity_main_contact_fragment_edit_givingname))
            .setTextCursorEnd(name.getGivenName());

      }

      Contact.InstantMessage im = contact.getSipInstantMessage();

      final TextView imView = (TextView) getView().findViewById(R.id.contact_fragment_edit_im);

      if (im != null) {
        imView.setText(im.getLabel());

        // selectedImId becomes the id of a SIP row whose value equals the IM label; with several
        // matches the last one wins.
        for (ContactItem item : sips) {
          if (item != null && item instanceof Contact.SipAddress) {
            Contact.SipAddress address = (Contact.SipAddress) item;
            if (address.getValue() != null && address.getValue().equals(im.getLabel())) {
              selectedImId = address.getItemId();
            }
          }
        }

      }

      List<ContactItem> organizations = contact.getOrganizations();

      if (organizations != null) {
        // only the first organization entry is shown
        Iterator<ContactItem> iterator = organizations.iterator();
        if (iterator.hasNext()) {
          ContactItem item = iterator.next();
          if (item != null && item instanceof Contact.Organization) {
            Contact.Organization org = (Contact.Organization) item;

            ((CursorEndEditTextView) getView()
                .findViewById(R.id.activity_main_contact_fragment_edit_usercompany)).setTextCursorEnd(org
                    .getCompany());

            ((CursorEndEditTextView) getView()
                .findViewById(R.id.activity_main_contact_fragment_edit_userdepartment)).setTextCursorEnd(org
                    .getTitle());

            ((CursorEndEditTextView) getView().findViewById(R.id.activity_main_contact_fragment_edit_usertitle))
                .setTextCursorEnd(org.getDepartment());
          }
        }
      }
    } else {
      ((CursorEndEditTextView) getView().findViewById(R.id.activity_main_contact_fragment_edit_givingname))
          .setTextCursorEnd(contactName);

      // A new contact starts with one SIP row holding the launch phone value; buildContact marks
      // it for insert because its id is negative.
      sips.add(new Contact.SipAddress(newItemId--, contactPhone, 1, ""));
    }

    // Both lists were filled above without notifying, so the adapters are refreshed here.
    phoneAdapter.notifyDataSetChanged();
    sipAdapter.notifyDataSetChanged();

  }

  /**
   * Only resets actionPending; removing a row from sips or phones and recording it in deletedItems
   * happens in onClick's action-button case.
   */
  @Override
  public void onDeleteClick(View view) {
    actionPending = false;
  }

  /**
   * Keeps the IM field in step with the row chosen as IM. When that row's text changes, the IM
   * text follows, and null is shown as empty.
   */
  @Override
  public void onNumberChanged(int number, String string) {

    if (selectedImId == number) {
      TextView textView = (TextView) getView().findViewById(R.id.contact_fragment_edit_im);
      if (string != null) {
        textView.setText(string);
      } else {
        textView.setText("");
      }
    }

  }

  /**
   * Removes this fragment, first dropping it from fragmentMap when removeOnPop is set. It then
   * shows the target fragment if targetKey, that fragment and containerId are all set. Returns
   * false when there is nothing to show, so the caller handles the back press.
   */
  @Override
  public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragmentMap, Bundle args) {

    if (removeOnPop) {
      fragmentMap.remove(fragmentKey);
    }

    FragmentTransaction fragmentTransaction = fm.beginTransaction();
    fragmentTransaction.remove(this).commit();
    BaseFragment mainFragment = (BaseFragment) fragmentMap.get(targetKey);

    if (targetKey != -1 && mainFragment != null && containerId != -1) {
      showFragment(getActivity(), fm, fragmentMap, containerId, mainFragment);
      return true;
    }
    return false;
  }

  /**
   * Takes the IM picked in PortActivityImSelect; only a RESULT_OK answer to REQUEST_IM_SELECT is
   * handled.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {

      switch (requestCode) {
      case REQUEST_IM_SELECT:

        String im = data.getStringExtra("im_result");
        TextView textView = (TextView) getView().findViewById(R.id.contact_fragment_edit_im);
        textView.setText(im);
        // An empty choice means no IM. Otherwise the last SIP row with the same non-empty value
        // becomes selected, and a value that matches no row leaves selectedImId as it was.
        if (TextUtils.isEmpty(im)) {
          selectedImId = NO_IM;
        } else {
          for (ContactItem item : sips) {
            if (item != null && item instanceof Contact.SipAddress) {
              Contact.LabeledValue address = (Contact.LabeledValue) item;
              if (!TextUtils.isEmpty(address.getValue()) && address.getValue().equals(im)) {
                selectedImId = address.getItemId();
              }
            }
          }
        }
        break;

      default:
        break;
      }
    }

  }

  /**
   * Handles the delete button, the extension-type row, each row's action button and the IM field.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {

    case R.id.activity_main_contact_fragment_delete:

      // Only a stored contact with a positive id is deleted, from the store its type names, and
      // the activity then finishes with RESULT_OK; for a new contact the screen just goes back.
      long newContactId = StringUtils.parseLongOrDefault(contactId, -1);

      if (newContactId > 0) {
        if (contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
          ContactHelper.deleteSystemContact(activity, newContactId);
        } else if (contactType == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
          ContactHelper.deleteLocalContact(activity, newContactId);
        }
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
      } else {
        goBack();
      }

      break;

    case R.id.activity_main_contact_fragment_lvitem_extensiontype:
      showExtensionTypeDialog();

      break;

    case R.id.activity_main_contact_fragment_lvitem_action:
      // The row's view tag holds its LabeledValue.
      Contact.LabeledValue item = (Contact.LabeledValue) view.getTag();
      // Removing the row chosen as IM also clears the IM field and the selection.
      if (item.getItemId() == selectedImId) {
        selectedImId = NO_IM;
        TextView textView = (TextView) getView().findViewById(R.id.contact_fragment_edit_im);
        textView.setText("");
      }
      // Stored rows are kept in deletedItems so the save removes them; rows made in this screen
      // have ids of 0 or below and are simply dropped.
      if (item.getItemId() > 0) {
        deletedItems.add(item);
      }

      if (item instanceof Contact.SipAddress) {
        sips.remove(item);
        sipAdapter.notifyDataSetChanged();
      } else {
        phones.remove(item);
        phoneAdapter.notifyDataSetChanged();
      }

      break;

    case R.id.ll_contact_fragment_edit_im:
      // Builds the choices for PortActivityImSelect. Index 0 is the "no number" entry, followed by
      // each non-empty SIP value, and im_default is the index of the value equal to the current IM
      // text.
      TextView textView = (TextView) getView().findViewById(R.id.contact_fragment_edit_im);
      Intent intent = new Intent(activity, PortActivityImSelect.class);
      ArrayList<String> imSelector = new ArrayList<>();
      imSelector.add(getString(R.string.select_no_number));

      String label = textView.getText().toString();
      int selected = -1;
      int index = 0;

      for (ContactItem con : sips) {
        LabeledValue labeledValue = (Contact.LabeledValue) con;
        if (!TextUtils.isEmpty(labeledValue.getValue())) {
          imSelector.add(labeledValue.getValue());
          if (labeledValue.getValue().equals(label)) {
            selected = imSelector.size() - 1;
          }
        }
        index++;
      }

      // For example, SIP values "100", "" and "200" with IM text "300" give [none, "100", "200",
      // "300"] and default 3. With IM text "200" the list ends at "200" and the default is 2. With
      // empty text and no match the default stays -1.
      if (selected <= -1 && !TextUtils.isEmpty(label)) {
        imSelector.add(label);
        selected = imSelector.size() - 1;
      }

      intent.putExtra("im_default", selected);
      intent.putStringArrayListExtra("im_selector", imSelector);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivityForResult(intent, REQUEST_IM_SELECT);
      break;
    default:
      break;
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_contactedit, menu);
    menu.findItem(R.id.menu_contact_savelocoal);
  }

  /**
   * Reads the launch arguments from the nested "EXTRA_ARGS" bundle and inflates the form; when
   * that bundle is absent, the fields keep their defaults.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    Bundle args = getArguments().getBundle("EXTRA_ARGS");

    extensionTypes = getActivity().getResources().getStringArray(R.array.extension_type);

    if (args != null) {
      contactType = args.getInt("contacttype");
      contactId = args.getString("contactid");
      remoteId = args.getInt("remoteid");
      contactName = args.getString("contactname");
      contactPhone = args.getString("contactphone");
      isFriend = args.getBoolean("friend");
    }

    View view = inflater.inflate(R.layout.activity_main_contact_fragment_edit, null);

    return view;
  }

  @Override
  public void onDestroyView() {

    super.onDestroyView();
  }

  /**
   * Home finishes the activity. Both save items build the contact and refuse an empty one with a
   * toast. Saving to the store the contact came from updates it in place, saving a contact from
   * the other store asks first and inserts a copy there, and saving a new contact inserts it
   * directly. The item is always reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      activity.finish();
      break;

    case R.id.menu_contact_savesys:
      // Without WRITE_CONTACTS only the permission request (code 100) is made; nothing is saved in
      // this pass.
      if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
        PermissionUtils.requestPermission(this, Manifest.permission.WRITE_CONTACTS,
            getString(R.string.contact_permission_need), 100);
      } else {

        Contact newContact = buildContact();
        long contactRowId = -1;
        long newContactId = StringUtils.parseLongOrDefault(contactId, -1);

        if (!newContact.isEmpty()) {
          // For an existing system contact, it is updated in place and its current id is used for
          // the extension below; the remote row is not touched.
          if (newContactId > 0 && contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
            contactRowId = newContactId;
            ContactHelper.saveSystemContact(activity, newContact, null);
          } else if (contactType != ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
            // For a contact from another store, contactRowId stays -1, so the block after the
            // branches is skipped. The dialog's OK does the insert, extension link, remote update
            // and finish itself.
            new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.string_tips)
                .setMessage(R.string.edit_fragment_savesys)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                  }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    long newContactId = saveContact(newContact, ContactType.CONTACT_TYPE_SYSTEM.ordinal());
                    if (newContactId >= 0) {
                      saveExtension((int) newContactId, ContactType.CONTACT_TYPE_SYSTEM, 1);
                      updateRemoteContact(remoteId, newContactId, ContactType.CONTACT_TYPE_SYSTEM.ordinal(),
                          newContact.getDisplayName());
                      getActivity().finish();
                    }

                  }
                })
                .show();
          } else {
            // A new contact with the system type is inserted directly; a -1 result (a friend
            // without IM) keeps the screen open.
            contactRowId = saveContact(newContact, ContactType.CONTACT_TYPE_SYSTEM.ordinal());
            if (contactRowId >= 0)
            updateRemoteContact(remoteId, contactRowId, ContactType.CONTACT_TYPE_SYSTEM.ordinal(),
                newContact.getDisplayName());
          }

          // Only the update path and the direct insert path reach this with a non-negative id.
          if (contactRowId >= 0) {
            saveExtension((int) contactRowId, ContactType.CONTACT_TYPE_SYSTEM, 1);
            getActivity().finish();
          }
        } else {
          Toast.makeText(getActivity(), R.string.invalidate_contact_data, Toast.LENGTH_SHORT).show();
        }
      }
      break;
    case R.id.menu_contact_savelocoal:
      Contact newContact = buildContact();

      long newContactId = StringUtils.parseLongOrDefault(contactId, -1);
      long contactRowId = -1;
      if (newContact.isEmpty()) {
        Toast.makeText(getActivity(), R.string.invalidate_contact_data, Toast.LENGTH_SHORT).show();
      } else {
        // Mirrors the system save for the local store, without a permission check.
        if (newContactId > 0 && contactType == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
          contactRowId = newContactId;
          ContactHelper.saveLocalContact(activity, newContact, null);
        } else if (contactType != ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
          // save to local contact
          new AlertDialog.Builder(getActivity())
              .setCancelable(false)
              .setTitle(R.string.string_tips)
              .setMessage(R.string.edit_fragment_savelocal)
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                }
              })
              .setPositiveButton(getActivity().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();

                  long newContactId = saveContact(newContact, ContactType.CONTACT_TYPE_LOCAL.ordinal());
                  if (newContactId >= 0) {
                    saveExtension((int) newContactId, ContactType.CONTACT_TYPE_LOCAL, 1);
                    updateRemoteContact(remoteId, newContactId, ContactType.CONTACT_TYPE_LOCAL.ordinal(),
                        newContact.getDisplayName());
                    getActivity().finish();
                  }

                }
              }).show();

          // Returning here keeps the trailing block from running while the dialog is open.
          return true;
        } else {
          contactRowId = saveContact(newContact, ContactType.CONTACT_TYPE_LOCAL.ordinal());
          if (contactRowId >= 0)
          updateRemoteContact(remoteId, contactRowId, ContactType.CONTACT_TYPE_LOCAL.ordinal(),
              newContact.getDisplayName());
        }
      }
      // Runs for the local update path and the direct local insert path.
      if (contactRowId >= 0) {
        saveExtension((int) contactRowId, ContactType.CONTACT_TYPE_LOCAL, 1);
        getActivity().finish();
      }
      break;
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {

    super.onResume();
  }

  /**
   * Picks the toolbar title from isFriend and whether contactId is a stored id, then builds the
   * lists and loads the contact into them.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    String title;

    if (isFriend) {
      // contactId "-1", "" or none means a new entry and picks the "add" title. Any other id picks
      // the "edit" title.
      title = getString(StringUtils.parseLongOrDefault(contactId, -1) <= 0 ? R.string.edit_fragment_addfriend : R.string.edit_fragment_editfriend);
    }
    else {
      title = getString(StringUtils.parseLongOrDefault(contactId, -1) <= 0 ? R.string.edit_fragment_addcontact : R.string.edit_fragment_editcontact);
    }

    setupToolbar(view, title, true);

    super.onViewCreated(view, savedInstanceState);

    initViews(view);
    loadContact();
    setupContent(view, null);
  }
}
