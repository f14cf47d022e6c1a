/*
 * Lays out one editable contact row (action icon, type label, number field) and keeps a
 * LabeledValue in step with what the user does there. Every text edit is written straight into the
 * value and reported to the change listener. Tapping the type label opens a list of labels for the
 * phone or SIP namespace. Picking the custom label opens a second dialog whose OK stores free text
 * as the label. Tapping the icon goes to the action listener, or else to the delete listener.
 * Edits write into the value given to setPhoneNumber, so that value has to be set before the field
 * is edited.
 */
package app.contact.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import contacts.Contact.LabeledValue;
import contacts.Contact.SipAddress;
import contacts.ContactHelper;
import app.contacts.PhoneNumberFilter;

import java.util.ArrayList;
import java.util.List;

import ng.stn.app.enterprise.R;

// Editable row for one phone number or SIP address of a contact
public class PhoneItemView extends LinearLayout
        implements AdapterView.OnItemSelectedListener,
        View.OnClickListener,
        TextWatcher,
        DialogInterface.OnClickListener {

    /**
     * afterTextChanged passes the value's item id as the first argument, not its type.
     */
    public interface OnPhoneChangedListener {
        void onNumberChanged(int type, String number);
    }

    /**
     * Static, so the lists are shared by every row; ensureLabelsLoaded reads labelCache only while
     * holding its monitor.
     */
    static List<String> labelCache = new ArrayList<>();
    static List<String> typeCache = new ArrayList<>();

    ImageView actionIcon;
    TextView typeLabel;
    EditText phoneInput;
    /**
     * The caller's own object is edited in place, so the caller sees typed text and chosen types
     * without copying anything back.
     */
    LabeledValue phoneNumber;
    Drawable actionDrawable;
    OnPhoneChangedListener changeListener;
    OnClickListener actionClickListener = null;
    OnClickListener deleteClickListener = null;
    /**
     * Both of these are created in showNewTypeDialog; the OK handler reads newTypeInput to get the
     * typed label.
     */
    EditText newTypeInput = null;
    AlertDialog newTypeDialog = null;

    /**
     * Needs the row layout to be inflated already, since the views are looked up as children of
     * this one.
     */
    private void bindViews() {
        this.actionIcon =
                (ImageView) findViewById(R.id.activity_main_contact_fragment_lvitem_action);
        this.typeLabel =
                (TextView) findViewById(R.id.activity_main_contact_fragment_lvitem_type);
        this.phoneInput =
                (EditText) findViewById(R.id.activity_main_contact_fragment_lvitem_phone);

        this.actionIcon.setOnClickListener(this);
        this.phoneInput.addTextChangedListener(this);

        if (actionDrawable != null) {
            this.actionIcon.setImageDrawable(this.actionDrawable);
        }

        this.typeLabel.setOnClickListener(this);


        // Re-applies a value that was set before the views existed, so the views show it.
        if (this.phoneNumber != null) {
            setPhoneNumber(this.phoneNumber);
        }
    }

    private void ensureLabelsLoaded() {
        synchronized (labelCache) {
            int size = labelCache.size();
            if (size > 0) return; // already.
        }
    }

    /**
     * The first entry of the PhoneItemView styleable is taken as the icon drawable; recycle
     * returns the TypedArray once it has been read.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray styeld = getContext()
                .obtainStyledAttributes(attrs, R.styleable.PhoneItemView, defStyle, 0);
        this.actionDrawable = styeld.getDrawable(0);
        styeld.recycle();
    }

    public PhoneItemView(Context context) {
        this(context, null);
    }

    /**
     * The attributes are read before bindViews so the drawable is ready to apply, and inflating
     * attaches the row's children to this layout so bindViews can find them.
     */
    public PhoneItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs, 0);
        ensureLabelsLoaded();

        LayoutInflater.from(context)
                .inflate(R.layout.activity_main_contact_fragment_edit_phone_item, this);

        bindViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Despite its name, this sets the listener that afterTextChanged notifies.
     */
    public void setIMTextWatcher(OnPhoneChangedListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        this.phoneNumber.setValue(s.toString());
        if (this.changeListener != null) {
            this.changeListener.onNumberChanged(
                    this.phoneNumber.getItemId(),
                    this.phoneNumber.getValue()
            );
        }
    }

    /**
     * When both listeners are set, the icon tap goes only to the action listener.
     */
    public void setOnActionClick(OnClickListener listener) {
        this.actionClickListener = listener;
    }

    public void setOnDeleteClick(OnClickListener listener) {
        this.deleteClickListener = listener;
    }

    /**
     * Type 0 means a custom type whose label text is stored on the value. Any other type selects
     * its label from the label set for the namespace.
     */
    public void setPhoneNumber(LabeledValue number) {
        this.phoneNumber = number;
        String typeLabel = "";
        int typeIndex = number.getType();

        // The namespace depends on the value's class, and onClick uses the same choice so the
        // dialog lists the same label set.
        String typeNSpace = "vnd.android.cursor.item/phone_v2";
        if (number instanceof SipAddress) {
            typeNSpace = "vnd.android.cursor.item/sip_address";
        }

        String[] labels = ContactHelper.getTypeLabels(getContext(), typeNSpace);

        if (typeIndex == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
            typeLabel = this.phoneNumber.getExtra();
        } else {
            // When the namespace has no label set, the label stays empty.
            if (labels != null) {
                typeLabel = ContactHelper.getTypeLabel(getContext(), typeNSpace, this.phoneNumber.getType());
            }
        }

        if (this.typeLabel != null) {
            this.typeLabel.setText(typeLabel);
        }

        if (this.phoneInput != null) {
            this.phoneInput.setText(this.phoneNumber.getValue());
        }

        if (this.actionIcon != null) {
            // The icon carries the value as its tag, so an action or delete listener can get the
            // value back from the clicked view.
            this.actionIcon.setTag(this.phoneNumber);
        }

        // SIP addresses get an input filter, phone numbers the phone keyboard
        if (number instanceof SipAddress) {
            this.phoneInput
                    .setFilters(new InputFilter[]
                            { new PhoneNumberFilter() });
        } else {
            this.phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    private void showNewTypeDialog() {
        // This row handles both buttons in onClick(DialogInterface, int), and only the positive
        // button does anything there.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.loading_dialog_style);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(android.R.string.ok, this);

        // A new field is made each time, so the dialog opens blank.
        this.newTypeInput = new EditText(getContext(), null);

        builder.setView(this.newTypeInput);
        builder.setTitle(R.string.activity_main_contact_fragment_edit_newType);

        this.newTypeDialog = builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (this.newTypeInput != null) {
                String text = this.newTypeInput.getText().toString();
                // An empty entry is ignored, so the previous type and label stay as they were.
                if (text.length() > 0) {
                    this.phoneNumber.setExtra(text);
                    // Type 0 marks the custom label, which matches how setPhoneNumber reads it
                    // back.
                    this.phoneNumber.setType(ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM);
                    this.typeLabel.setText(text);
                }
            }
        }
    }

    private void showTypeDialog(final String typeNSpace) {
        // With no label set for the namespace, no dialog is shown.
        final String labels[] = ContactHelper.getTypeLabels(getContext(), typeNSpace);
        if (labels == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.contact_fragment_edit_numtype));
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the custom type's label stands for a type entered by the user
                if (labels[which].equals(ContactHelper.getTypeLabel(getContext(), typeNSpace, ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM))) {
                    // The custom choice is recognised by comparing label text, not by its position
                    // in the list.
                    openNewTypeDialog(PhoneItemView.this);
                } else {
                    // The list position is stored as its type, so setPhoneNumber looks up this
                    // same label again.
                    phoneNumber.setTypeIndex(which);
                    typeLabel.setText(labels[which]);
                }
            }
        }).create();

        builder.show();
    }

    @Override
    public void onClick(View v) {

        // The two cases match the ids that bindViews registered this listener on.
        switch (v.getId()) {
            case R.id.activity_main_contact_fragment_lvitem_action: {
                if (actionClickListener != null)
                    actionClickListener.onClick(v);
                else if (deleteClickListener != null)
                    deleteClickListener.onClick(v);
                break;
            }

            case R.id.activity_main_contact_fragment_lvitem_type: {
                if (this.phoneNumber instanceof SipAddress) {
                    showTypeDialog("vnd.android.cursor.item/sip_address");
                } else {
                    showTypeDialog("vnd.android.cursor.item/phone_v2");
                }
                break;
            }

            default: {

            }
        }

    }

    static void openNewTypeDialog(PhoneItemView activity) {
        activity.showNewTypeDialog();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
