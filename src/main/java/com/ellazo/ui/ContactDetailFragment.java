/*
 * Shows one contact's details and offers call, video, chat, favorite and avatar actions for it.
 * onCreateView reads contact_id and contact_type from the "EXTRA_ARGS" bundle and starts one of
 * three cursor loaders by type; extension contacts start no loader and are looked up directly in
 * onViewCreated instead. onLoadFinished turns the first row into a Contact, adds details and a
 * presence row, and passes it to showContact, which refills the phone list, avatar, name, status
 * and footer. The phone list, contactId and contactType are shared by the click, crop-result and
 * favorite handlers. onResume registers a presence receiver that redraws the contact and onPause
 * unregisters it.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellazo.androidcontacts.ContactConstants.StatusUris;
import com.ellazo.androidcontacts.ContactConstants.ContactUriHolder;
import com.ellazo.database.ContactDao;
import com.ellazo.database.ContactRecord;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.AvatarPlaceholder;
import com.ellazo.view.RoundedImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.contacts.PbxApi;
import app.contacts.StringUtils;
import app.contacts.UserStatus;
import app.contacts.adapter.PhoneNumberAdapter;

import contacts.Contact;
import contacts.Contact.InstantMessage;
import contacts.Contact.LabeledValue;
import contacts.Contact.Organization;
import contacts.Contact.StructuredName;
import contacts.Contact2;
import contacts.ContactHelper;
import contacts.ContactItem;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.LoaderHelper;
import contacts.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ng.stn.app.enterprise.R;

public class ContactDetailFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * onCreateView picks one of these three ids by contact type, and onCreateLoader and
	 * onLoadFinished switch on the same values to choose the query and the way the row is read.
	 */
	private final int localLoaderId = 3241;	//localloader ID
	private final int systemLoaderId = 3242;//systemloader ID
	private final int networkLoaderId = 383;		//network loader ID
	private ListView phoneListView;
	private PhoneNumberAdapter phoneAdapter;
	/**
	 * The adapter is built over this same list object, so showContact clears and refills it in
	 * place and then notifies the adapter; replacing the reference would leave the adapter showing
	 * the old list.
	 */
	private List<Contact.LabeledValue> phoneList = new ArrayList<LabeledValue>();
	/**
	 * Set by showContact from the contact's display name and only replaced when that name is not
	 * null.
	 */
	private String username;

	
	/**
	 * Kept as the string from the arguments: onCreateLoader parses it to a long (-1 when
	 * unparsable, which yields no loader), the network query uses it as a selection argument, and
	 * the photo and starred helpers receive it unchanged.
	 */
	private String contactId;
	/**
	 * Stays NONE until onCreateView reads the arguments; it then decides the loader, whether the
	 * avatar can be edited, whether the favorite row shows and whether the edit menu item is
	 * visible.
	 */
	private ContactType contactType = ContactType.NONE;
	
	/**
	 * Created in initViews and added under the phone list; bindContactDetails does nothing while
	 * it is still null.
	 */
	View footerView;
    /**
     * Request code for the edit screen; an OK result from it finishes the host activity in
     * onActivityResult.
     */
    final int editRequestCode = 32741;
    /**
     * Passed to isClickAllowed on the call and message buttons so that quick repeated taps do not
     * start several calls or chats.
     */
    final int clickInterval = 1000;

    /**
     * Inflated with a null parent and attachToRoot false, so the footer is attached only when
     * initViews hands it to addFooterView.
     */
    private View createFooterView(){
    	LayoutInflater inflater = LayoutInflater.from(this.activity);
    	footerView = inflater.inflate(R.layout.activity_main_contact_fragment_detail_footer, null, false);
    	return  footerView;
    }
    
	/**
	 * Set only by onLoadFinished; the crop result, the edit menu, the avatar delete option and the
	 * presence receiver all read it and skip their work or send empty extras when it is null.
	 */
	Contact contact = null;
	RoundedImageView avatarImage = null;
	TextView avatarText = null;
    /**
     * Must run before showContact, which needs the adapter, the footer and these views;
     * onViewCreated calls it before anything can be shown.
     */
    private void initViews(View view){
    	this.phoneListView = (ListView)view
				.findViewById(R.id.activity_main_contact_fragment_detail_phone);    	 	
    	avatarImage = (RoundedImageView)view.findViewById(R.id.user_avatar_image);
    	
    	view.findViewById(R.id.fragment_detail_audio).setOnClickListener(this);
		view.findViewById(R.id.fragment_detail_video).setOnClickListener(this);
		view.findViewById(R.id.fragment_detail_message).setOnClickListener(this);

		LinearLayout quickLink = view.findViewById(R.id.llquicklink);		
		view.findViewById(R.id.fragment_detail_message).setEnabled(true);
		view.findViewById(R.id.fragment_detail_video).setEnabled(true);
		// The message and video buttons are enabled next to audio, and a weight sum of 3 shares
		// the quick-link row equally among the three.
		quickLink.setWeightSum(3);
		avatarText = (TextView)view.findViewById(R.id.user_avatar_text);
		avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,this.getResources().getInteger(R.integer.detail_avatar_textsize));
		avatarText.setOnClickListener(this);
		avatarImage.setOnClickListener(this);
		// The fragment is the adapter's click listener; onClick expects the row buttons for audio
		// call, video call and send message to carry their SIP value as a String tag.
		this.phoneAdapter = new PhoneNumberAdapter(this.activity, this.phoneList);
		this.phoneAdapter.setClickListener(this);		
		this.phoneListView.setAdapter(this.phoneAdapter);	

		footerView = createFooterView();   		
    	this.phoneListView.addFooterView(footerView);
    	
    }
    
    /**
     * A null parent or an id missing from the layout makes this a no-op, and null or empty text is
     * written as "", so an old value never stays in the view.
     */
    private void setTextOrEmpty(View parent,int detailId,String text){
    	if(parent == null) return;
    	TextView detailText = (TextView)parent.findViewById(detailId);
    	if(detailText != null){
    		text = TextUtils.isEmpty(text) ? "" : text;
    		detailText.setText(text);
    	}
    }
    
    /**
     * Item 0 starts the crop screen; item 1 clears the photo by passing a null bitmap to the
     * system or local save helper, matching the contact's type; other types and a null contact do
     * nothing.
     */
    private void showAvatarOptions(int arrayResId){
         new AlertDialog.Builder(getActivity()).setItems(arrayResId, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// set or delete
					if (which == 0) {
						startAvatarCrop();
					}else if (which == 1) {
						if (contact != null) {
							if (contact.getContactType() == ContactType.CONTACT_TYPE_SYSTEM) {
								ContactHelper.saveSystemPhoto(activity, null, contactId);
							}else if (contact.getContactType() == ContactType.CONTACT_TYPE_LOCAL) {
								ContactHelper.saveLocalPhoto(activity, null, contactId);
							}
						}
						
					}
					
				}
			}).setTitle(R.string.str_set_avarta).show();
	}
	
	/**
	 * Requests an oval 1:1 crop resized to 240 by 240; the result comes back under
	 * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and is saved in onActivityResult.
	 */
	private void startAvatarCrop(){
		CropImage.activity()
      .setGuidelines(CropImageView.Guidelines.OFF)
      .setActivityTitle(getString(R.string.str_set_avarta))
      .setCropShape(CropImageView.CropShape.OVAL)
      .setCropMenuCropButtonTitle(getString(R.string.string_finish))
      .setRequestedSize(240, 240)
      .setAspectRatio(1, 1)
      .setToolbarColor(R.color.ellazo_color_toobar_gray)
      .setToolbarBackIcon(R.drawable.nav_back_ico)
      .setBorderCorner(R.color.ellazo_color_blue, 12)
	  .start(getActivity());
	}
	
	/**
	 * Network and extension contacts hide the favorite row; for the others the checkbox and its
	 * caption follow the starred ordinal. The listener is attached before setChecked, so setting
	 * the state here also reaches onCheckedChanged, which writes the same starred value back.
	 */
	private void bindContactDetails(Contact contact){
		if(this.footerView == null) return;
		View favoriteLayout = this.footerView.findViewById(R.id.rl_fragment_detail_favorite);
		
		if(ContactType.CONTACT_TYPE_NETWORK == this.contactType || ContactType.CONTACT_TYPE_EXTENSION == this.contactType) favoriteLayout.setVisibility(View.GONE);
		else{
			CheckBox favorite = (CheckBox)this.footerView.findViewById(R.id.fragment_detail_favorite);
			favorite.setOnCheckedChangeListener(this);
			// For loaded contacts the ordinal holds the "starred" column, so 1 shows "remove
			// favorite" with the box checked and any other value shows "add favorite" unchecked.
			if(1 == contact.getOrdinal()) {
				setTextOrEmpty(footerView, R.id.fragment_detail_favorite_description, getString(R.string.activity_main_contact_fragment_detail_rmfavorite));
				favorite.setChecked(true);
			}
			else{
				setTextOrEmpty(footerView, R.id.fragment_detail_favorite_description, getString(R.string.activity_main_contact_fragment_detail_addfavorite));
				favorite.setChecked(false);
			}			
		}

		// Only the first Organization in the list is used; with none, the three job fields are
		// cleared so values from an earlier contact do not remain.
		List<ContactItem> organizations = contact.getOrganizations();
		Organization organization = null;
		if(organizations != null){
			for(ContactItem iterOrganization : organizations) {
				if(iterOrganization != null & iterOrganization instanceof Organization){
					organization = (Organization)iterOrganization;
					break;
				}
			}
		}
		if(organization != null){
			setTextOrEmpty(footerView, R.id.fragment_detail_department,organization.getTitle());
			setTextOrEmpty(footerView, R.id.fragment_detail_compony,organization.getCompany());
			setTextOrEmpty(footerView, R.id.fragment_detail_job,organization.getDepartment());		  			
		}else{
			setTextOrEmpty(footerView, R.id.fragment_detail_department,"");
			setTextOrEmpty(footerView, R.id.fragment_detail_compony,"");
			setTextOrEmpty(footerView, R.id.fragment_detail_job,"");
		}
		
		// Likewise only the first StructuredName fills the family and given name fields, and both
		// are cleared when there is none.
		List<ContactItem> names = contact.getNames();
		StructuredName structured = null;
		if(names != null){
			for(ContactItem iterStructured : names) {
				if(iterStructured != null & iterStructured instanceof StructuredName){
					structured = (StructuredName)iterStructured;
					break;
				}
			}
		}
		if(structured != null){		
			setTextOrEmpty(footerView, R.id.fragment_detail_familyname, structured.getFamilyName());
			setTextOrEmpty(footerView, R.id.fragment_detail_givingname, structured.getGivenName());
		}else{
			setTextOrEmpty(footerView, R.id.fragment_detail_familyname, "");
			setTextOrEmpty(footerView, R.id.fragment_detail_givingname, "");			
		}		
		
	}
	
	/**
	 * Local and system rows are read the same way, from _id, display_name and starred, then
	 * enriched with details and presence. Network rows are turned into a Contact by ContactDao.
	 * Every branch ends in showContact, which returns at once when no contact was built.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		String shortName = "";
		switch (loader.getId()) {
		case localLoaderId:
			shortName = this.getString(R.string.activity_main_contact_no_name);
			if(CursorUtils.hasRows(data)){
				int contactId = data.getInt(CursorUtils.columnIndex(data, "_id"));
				String name = data.getString(CursorUtils.columnIndex(data, "display_name"));
				int ordinal = data.getInt(CursorUtils.columnIndex(data, "starred"));
				// An empty display_name falls back to the "no name" string, so a row whose name is
				// "" still shows a readable title.
				shortName = TextUtils.isEmpty(name) ? shortName : name;
				this.contact = new Contact(contactId, shortName);
				contact.setOrdinal(ordinal);

				// save the local database
				ContactHelper.loadLocalContactDetails(this.activity, this.contact);
				this.contact.setContactType(ContactType.CONTACT_TYPE_LOCAL);

				// Presence is looked up with the SIP instant-message item id as presence_data_id;
				// mode, label, icon and status text are copied into the contact, and the cursor is
				// closed whether or not a row was found.
				ContactItem sipIm = this.contact.getSipInstantMessage();
				if(sipIm != null){
					final ContentResolver resolver = this.getActivity().getContentResolver();
					String selection = "presence_data_id=?";
					Cursor dataCursor = CursorUtils.query(resolver, StatusUris.CONTENT_URI, null, selection, 
							new String[]{sipIm.getItemId() + ""}, null);
					if(CursorUtils.hasRows(dataCursor)){
						String dataComments = dataCursor.getString(CursorUtils.columnIndex(dataCursor, "status"));
						dataCursor.getLong(CursorUtils.columnIndex(dataCursor, "status_ts"));
						int dataMode = dataCursor.getInt(CursorUtils.columnIndex(dataCursor, "mode"));
						int dataLabel = dataCursor.getInt(CursorUtils.columnIndex(dataCursor, "status_label"));
						int dataIcon = dataCursor.getInt(CursorUtils.columnIndex(dataCursor, "status_icon"));
						
						this.contact.setTimesContacted(dataMode);
						this.contact.setIconResId(dataIcon);
						this.contact.setStatusResId(dataLabel);
						this.contact.setMemo(dataComments);
					}
					CursorUtils.closeQuietly(dataCursor);
				}
			}
			this.showContact(this.contact);
			break;
		case systemLoaderId:
			// Same steps as the local branch, but the row comes from the system contacts provider
			// and presence is read from ContactsContract.StatusUpdates.
			shortName = this.getString(R.string.activity_main_contact_no_name);
			if(CursorUtils.hasRows(data)){
				int contactId = data.getInt(CursorUtils.columnIndex(data, "_id"));
				String name = data.getString(CursorUtils.columnIndex(data, "display_name"));
				int ordinal = data.getInt(CursorUtils.columnIndex(data, "starred"));
				shortName = TextUtils.isEmpty(name) ? shortName : name;
				this.contact = new Contact(contactId, shortName);
				contact.setOrdinal(ordinal);
				this.contact.setContactType(ContactType.CONTACT_TYPE_SYSTEM);
				ContactHelper.loadSystemContactDetails(this.activity, this.contact);

				ContactItem sipIm = this.contact.getSipInstantMessage();
				if(sipIm != null){
					final ContentResolver resolver = this.getActivity().getContentResolver();
					String selection = "presence_data_id=?";
					Cursor dataCursor = CursorUtils.query(resolver, ContactsContract.StatusUpdates.CONTENT_URI, null, selection, 
							new String[]{sipIm.getItemId() + ""}, null);
					if(CursorUtils.hasRows(dataCursor)){
						String dataComments = dataCursor.getString(CursorUtils.columnIndex(dataCursor, "status"));
						dataCursor.getLong(CursorUtils.columnIndex(dataCursor, "status_ts"));
						int dataMode = dataCursor.getInt(CursorUtils.columnIndex(dataCursor, "mode"));
						int dataLabel = dataCursor.getInt(CursorUtils.columnIndex(dataCursor, "status_label"));
						int dataIcon = dataCursor.getInt(CursorUtils.columnIndex(dataCursor, "status_icon"));
						
						this.contact.setTimesContacted(dataMode);
						this.contact.setIconResId(dataIcon);
						this.contact.setStatusResId(dataLabel);
						this.contact.setMemo(dataComments);
					}
					CursorUtils.closeQuietly(dataCursor);
				}
			}
			
			this.showContact(this.contact);
			break;
		case networkLoaderId:
			// With no rows the field keeps its previous value, so an earlier contact or null is
			// what gets shown.
			if(CursorUtils.hasRows(data)){
				this.contact = ContactDao.contactFromCursor(data);
			}
			
			this.showContact(this.contact);
			break;
		default:
			break;
		}
		
		
	}

	/**
	 * Keeps only LabeledValue entries from the phone and SIP numbers, so a null or other item is
	 * skipped. Needs the fragment's view to exist, since every lookup goes through getView().
	 */
	void showContact(Contact contact) {
		if(contact == null) return;
		this.phoneList.clear();
		List<ContactItem> phones = contact.getPhoneAndSipNumbers();
		if(phones != null){
			for(ContactItem iterPhone : phones) {
				if(iterPhone != null & iterPhone instanceof Contact.LabeledValue)
				phoneList.add((Contact.LabeledValue)iterPhone);
			}
		}

		this.phoneAdapter.notifyDataSetChanged();
		ImageView imageBox = (ImageView)this.getView().findViewById(R.id.user_avatar_image);
		TextView textBox = (TextView)this.getView().findViewById(R.id.user_avatar_text);
		// Both avatar views start visible with the short name as text. An extension with a photo
		// id loads the image from the server with a letter placeholder and then clears the text;
		// an extension without one keeps the text only.
		imageBox.setVisibility(View.VISIBLE);
		textBox.setVisibility(View.VISIBLE);
		textBox.setText(contact.getShortName());
		/*
		 * custom avatar for CONTACT_TYPE_EXTENSION
		 * */
		if (contact.getContactType() == ContactType.CONTACT_TYPE_EXTENSION) {
			String photoId = contact.getPhotoId();
			if (!TextUtils.isEmpty(photoId)) {
				//load image from server
				String url = PbxApi.buildFileDownloadUrl(""+photoId);
				RequestBuilder<Drawable> builder = Glide.with(this.getContext()).load(url);
				if (builder != null) {
					
					final AvatarPlaceholder placeholder = ContactHelper.createLetterAvatar(this.getContext(), R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, contact.getShortName());
					// DATA disk caching keeps the downloaded original file on disk, so later loads
					// of the same photo URL can skip the download.
					builder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
							.apply(new RequestOptions().placeholder(placeholder))
							.into(imageBox);
					textBox.setText("");
				}
				
			}
			
		} else {
			// Non-extension avatars come from ContactHelper using the fragment's own contactId and
			// contactType, not fields of the passed contact.
			imageBox.setImageBitmap(ContactHelper.loadAvatarBitmap(this.activity, this.contactId, this.contactType));			

		}
		this.username = contact.getDisplayName();
		if(this.username != null){
			TextView userNameView = (TextView)this.getView().findViewById(R.id.activity_main_contact_fragment_detail_username);
			userNameView.setText(this.username);
		}

		// Process Status View of contact-detail
		TextView statusView = (TextView) this.getView().findViewById(R.id.activity_main_contact_fragment_detail_status);
		InstantMessage imInfo = contact.getSipInstantMessage();
		// INVISIBLE rather than GONE keeps the layout space. A label the presence table does not
		// know falls back to the offline text and offline icon.
		if(imInfo == null || TextUtils.isEmpty(imInfo.getLabel())){
			statusView.setVisibility(View.INVISIBLE);
		}else{
			statusView.setVisibility(View.VISIBLE);
			int statusResId = R.string.status_offline;
			final UserStatus status = ContactHelper.getInstance().getPresenceStatus(imInfo.getLabel());
			if(status != null){
				statusResId = status.getTextResId();
				status.applyIcon(this.getContext(), statusView);
			}
			else statusView.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.mid_content_status_offline_ico), null, null, null);
			statusView.setText(this.getString(statusResId));
		}

		/* at last , bind the footer of contactdetail */
		bindContactDetails(contact);
		
		/* 
		 * hide the extension text
		 * */
		View extensionLayout = this.getView().findViewById(R.id.activity_main_contact_fragment_extension);
		// The extension row is hidden for every contact type.
		extensionLayout.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Drops this fragment from the map when removeOnPop is set and removes it from the manager in
	 * every case. Only when targetKey, the stored target fragment and containerId are all valid is
	 * that target shown and true returned; otherwise false leaves back handling to the caller.
	 */
	@Override
	public boolean onBackPressed(FragmentManager mgrParent,
			Map<Integer, Fragment> specificFragmentMap, Bundle arguments) {
		if (this.removeOnPop) specificFragmentMap.remove(this.fragmentKey);
		mgrParent.beginTransaction().remove(this).commit();
		BaseFragment fragment = (BaseFragment)specificFragmentMap.get(this.targetKey);
		if(this.targetKey == -1 || fragment == null || this.containerId == -1) return false;
		this.showFragment(this.getActivity(), mgrParent, specificFragmentMap, this.containerId, fragment);
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		
	}
	/**
	 * A crop result is decoded from the path of its result URI. When the decode fails or no
	 * contact is loaded, nothing is saved. A system contact goes to the system photo helper and
	 * any other type to the local one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode)
		{
		// result of the crop activity
		case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
			if(resultCode == Activity.RESULT_OK){
				Bitmap bitmap = null;
				Uri resultUri = null;
				CropImageView.CropResult result = CropImage.getActivityResult(data);
				if (resultCode == Activity.RESULT_OK) {
					resultUri = result.getUri();
					bitmap = BitmapFactory.decodeFile(resultUri.getPath());
				}

				if(this.contact != null && bitmap != null){
					if(this.contact.getContactType() == ContactType.CONTACT_TYPE_SYSTEM) ContactHelper.saveSystemPhoto(this.activity, bitmap, this.contactId);
					else ContactHelper.saveLocalPhoto(this.activity, bitmap, this.contactId);
				}
			}
			break;
		}
		
		case editRequestCode: {
			// An OK result from the edit screen finishes the whole activity instead of reloading
			// this screen.
			if (resultCode == Activity.RESULT_OK) {
				this.getActivity().finish();				
			}
		}
		
		default:
		{
			//NOP
		}
		}
	}

	/**
	 * Writes the starred flag only for local and system contacts; other types have the favorite
	 * row hidden and write nothing here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (this.contactType) {
		case CONTACT_TYPE_LOCAL:
			ContactHelper.setLocalStarred(this.activity, this.contactId, isChecked);
			break;
		case CONTACT_TYPE_SYSTEM:
			ContactHelper.setSystemStarred(this.activity, this.contactId, isChecked);
			break;
		default:
			break;
		}		
	}

	/**
	 * The quick-link buttons act on phoneList entry 0 and do nothing while the list is empty or
	 * the tap is throttled. A call gets or creates a session for the number under the current
	 * account, records this contact's id and type against the session's remote id, reads the
	 * session again by id and passes that copy to makeCall.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_detail_audio:
			
			if (isClickAllowed(clickInterval) && phoneList.size() > 0) {
				Account account = AccountManager.getCurrentAccount(activity);
				String sipUri = phoneList.get(0).getValue();
				ChatSession session = ContactDao.obtainSessionByUri(this.getContext(), account.getId(), sipUri, account.getDomain());
				ContactRecord.updateContactInfo(this.getContext().getContentResolver(), session.getRemoteId(), this.contactId, this.contactType);
				ChatSession newSession = ContactDao.findSessionById(this.getContext(), session.getId());
				activity.makeCall(CallSession.CALL_TYPE_AUDIO, newSession);
			}
			break;

		case R.id.fragment_detail_video:
			
			if (isClickAllowed(clickInterval) && phoneList.size() > 0) {
				Account account = AccountManager.getCurrentAccount(activity);
				String sipUri = phoneList.get(0).getValue();
				ChatSession session = ContactDao.obtainSessionByUri(this.getContext(), account.getId(), sipUri, account.getDomain());
				ContactRecord.updateContactInfo(this.getContext().getContentResolver(), session.getRemoteId(), this.contactId, this.contactType);
				ChatSession newSession = ContactDao.findSessionById(this.getContext(), session.getId());
				activity.makeCall(CallSession.CALL_TYPE_VIDEO, newSession);			}
				
			break;
			
		// Messaging gets the session by number rather than by URI and opens the chat screen with
		// -1L as the last argument.
		case R.id.fragment_detail_message:
			
			if (isClickAllowed(clickInterval) && phoneList.size() > 0) {
				Account account = AccountManager.getCurrentAccount(activity);
				String sipNumber = phoneList.get(0).getValue();
				ChatSession session = ContactDao.obtainSessionByNumber(this.getContext(), account.getId(), sipNumber, account.getDomain());	
				ContactRecord.updateContactInfo(this.getContext().getContentResolver(), session.getRemoteId(), this.contactId, this.contactType);
				PortActivityRecycleChat.startChat(activity, session.getId(), -1L);
			}			
			break;
			
		// The row buttons take their number from the view's tag and ignore an empty one; the row
		// video button requests CALL_TYPE_AUDIO_VIDEO, while the quick-link video button requests
		// CALL_TYPE_VIDEO.
		case R.id.activity_main_contact_fragment_detail_audiocall:

			if (isClickAllowed(clickInterval)) {
				String sipUri = (String)v.getTag();
				if (!TextUtils.isEmpty(sipUri)) {
					Account account = AccountManager.getCurrentAccount(activity);
					ChatSession session = ContactDao.obtainSessionByUri(this.getContext(), account.getId(), sipUri, account.getDomain());
					ContactRecord.updateContactInfo(this.getContext().getContentResolver(), session.getRemoteId(), this.contactId, this.contactType);
					ChatSession newSession = ContactDao.findSessionById(this.getContext(), session.getId());
					activity.makeCall(CallSession.CALL_TYPE_AUDIO, newSession);
				}
			}
			
			break;

		case R.id.activity_main_contact_fragment_detail_videocall:

			if (isClickAllowed(clickInterval)) {
				String sipUri = (String)v.getTag();
				if (!TextUtils.isEmpty(sipUri)) {
					Account account = AccountManager.getCurrentAccount(activity);
					ChatSession session = ContactDao.obtainSessionByUri(this.getContext(), account.getId(), sipUri, account.getDomain());
					ContactRecord.updateContactInfo(this.getContext().getContentResolver(), session.getRemoteId(), this.contactId, this.contactType);
					ChatSession newSession = ContactDao.findSessionById(this.getContext(), session.getId());
					activity.makeCall(CallSession.CALL_TYPE_AUDIO_VIDEO, newSession);
				}
			}
			
			break;

		case R.id.activity_main_contact_fragment_detail_sendmsg:
			String sipNumber = (String)v.getTag();

			if (!TextUtils.isEmpty(sipNumber)) {
				Account account = AccountManager.getCurrentAccount(activity);
				ChatSession session = ContactDao.obtainSessionByNumber(this.getContext(), account.getId(), sipNumber, account.getDomain());	
				ContactRecord.updateContactInfo(this.getContext().getContentResolver(), session.getRemoteId(), this.contactId, this.contactType);
				PortActivityRecycleChat.startChat(activity, session.getId(), -1L);
			}
			
			break;
		// Tapping the letter avatar goes straight to cropping, while tapping the image offers set
		// or delete; both are limited to types other than extension and network.
		case R.id.user_avatar_text:
			if ((this.contactType != ContactType.CONTACT_TYPE_EXTENSION)
					&& (this.contactType != ContactType.CONTACT_TYPE_NETWORK)) {
				startAvatarCrop();
			}
			break;			
		case R.id.user_avatar_image:
			if ((this.contactType != ContactType.CONTACT_TYPE_EXTENSION)
					&& (this.contactType != ContactType.CONTACT_TYPE_NETWORK)) {
				showAvatarOptions(R.array.avatar_setandedit);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The local and system ids share one branch that picks the URI by contactType, not by loader
	 * id. null is returned for an unknown type, a missing READ_CONTACTS permission or an
	 * unparsable id, for example "abc" parsed to -1.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = null;
		
		long contactProfileId = StringUtils.parseLongOrDefault(this.contactId, -1L);
		
		String selection = null;
		switch (id) {
		case localLoaderId:
		case systemLoaderId:
			switch (this.contactType) {
			case CONTACT_TYPE_LOCAL:
				uri = ContentUris.withAppendedId(ContactUriHolder.CONTENT_URI, contactProfileId);
				break;
			case CONTACT_TYPE_SYSTEM:
				if(!PermissionUtils.hasPermission(this.getActivity(), "android.permission.READ_CONTACTS")) return null;
				uri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contactProfileId);
				break;
				
			case CONTACT_TYPE_NETWORK:
				uri = ContentUris.withAppendedId(ContactUriHolder.CONTENT_URI, contactProfileId);
				break;
				
			default:
				break;
			}
			return uri == null || contactProfileId < 0 ? null : new CursorLoader(this.activity, uri, null, null, null, null);
			
		case networkLoaderId:			
			Account account = AccountManager.getCurrentAccount(this.getActivity());
			// With no current account the query uses Integer.MIN_VALUE as the account id instead
			// of returning no loader; rows are sorted by group id and then by name.
			final int accountId = account != null ? account.getId() : Integer.MIN_VALUE;
			selection = "accid=? and contactid=?";
			
			return new CursorLoader(this.activity, PortDatabase.PbxContactColumns.contentUri, null, selection, 
				new String[]{accountId + "", this.contactId}, "contactgroupid,contactname ASC");
		default:
			return null;
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contactdetail, menu);
		// Network and extension contacts hide the edit item, matching the blocked avatar editing
		// for those types.
		if ((this.contactType == ContactType.CONTACT_TYPE_NETWORK)
				|| (this.contactType == ContactType.CONTACT_TYPE_EXTENSION)) {
			MenuItem item = menu.findItem(R.id.menu_contact_detail_edit);
			item.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments must hold an "EXTRA_ARGS" bundle, since it is read without a null check.
		// Loaders start here, before the view exists. A system contact without READ_CONTACTS
		// returns no view, so onViewCreated and initViews are never reached.
		super.onCreateView(inflater, container, savedInstanceState);
		
		//Read parameters from previous fragment
		this.contactId = this.getArguments().getBundle("EXTRA_ARGS").getString("contact_id");
		int contactType = this.getArguments().getBundle("EXTRA_ARGS").getInt("contact_type");
		this.contactType = ContactType.fromIndex(contactType);
		if (this.contactType == ContactType.CONTACT_TYPE_SYSTEM) {
			if(!PermissionUtils.hasPermission(this.getActivity(), "android.permission.READ_CONTACTS")) return null;
			// Extension and other types start no loader here; extensions are shown from
			// onViewCreated.
			LoaderHelper.initLoader(this.activity, this.loaderManager, systemLoaderId, null, this);			
		}else if (this.contactType == ContactType.CONTACT_TYPE_LOCAL) {
			LoaderHelper.initLoader(this.activity, this.loaderManager, localLoaderId, null, this);
		} else if (this.contactType == ContactType.CONTACT_TYPE_NETWORK) {
			LoaderHelper.initLoader(this.activity, this.loaderManager, networkLoaderId, null, this);
		}
		return inflater.inflate(R.layout.activity_main_contact_fragment_detail, null);
	}

	@Override
	public void onDestroyView() {		
		super.onDestroyView();
	}

	/**
	 * Home finishes the activity. Edit opens the edit screen with the lookup key and the ordinal
	 * of the contact type, or with no extras while no contact is loaded. Every item is reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.activity.finish();
			break;
		case R.id.menu_contact_detail_edit:
			Intent addIntent = new Intent();
			if (this.contact != null) {
				addIntent.putExtra("contactid", this.contact.getLookupKey());
				addIntent.putExtra("contacttype", this.contact.getContactType().ordinal());
			}
			addIntent.setClass(this.activity, PortActivityContactEdit.class);
			this.startActivityForResult(addIntent, editRequestCode);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//NOP
	}

	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration made in onResume, so the receiver is registered only while the
		// fragment is resumed.
		this.activity.unregisterReceiver(presenceReceiver);
	}

	/** Each presence batch (ContactHelper) shows the contact's status again. */
	final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showContact(contact);
		}
	};

	@Override
	public void onResume() {
		// Redraws the current contact on every resume; before a load finishes the contact is null
		// and showContact returns at once.
		super.onResume();
		ContactHelper.registerPresenceReceiver(this.activity, presenceReceiver);
		this.showContact(this.contact);
	}
	
	/**
	 * Views and toolbar are set up first, so the extension lookup below can call showContact. An
	 * extension is read from ContactDao using the account's domain and shown, but it is not stored
	 * in the contact field; with no account or no match nothing is shown.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.initViews(view);
		this.setupToolbar(view, this.getString(R.string.contact_detail), true);
		
		if (this.contactType == ContactType.CONTACT_TYPE_EXTENSION) {
			Account account = AccountManager.getCurrentAccount(this.getActivity());
			Contact2 newContact = null;
			if (account != null) {
				 newContact = ContactDao.findExtensionById(this.getActivity(),this.contactId,account.getDomain());
			}
			if (newContact != null) {
				Contact contact = Contact.fromExtension(newContact, null);		
				this.showContact(contact);
			}
		}
	}

}
