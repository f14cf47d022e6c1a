/*
 * Abstract base for data attached to a contact: the contact's id and type, an extension id and
 * type, and a row id. Subclasses supply the content text, whether it is present, and its
 * ContentValues. Neither type getter returns null: unset values read as CONTACT_TYPE_LOCAL and
 * CONTACT.
 */
package com.ellazo.javabean;

import android.content.ContentValues;

import contacts.ContactType;

public abstract class ContactSubExtension {
    private int attachContactId;
    private ContactType attachContactType;
    private int extensionId;
    private ExTensionType extensionType;
    private int id;

    public int getAttachContactId() {
        return this.attachContactId;
    }

    public ContactType getAttachContactType() {
        // ContactExtensionGuard calls ordinal() on this result, and the fallback keeps it
        // non-null.
        return this.attachContactType == null ? ContactType.CONTACT_TYPE_LOCAL : this.attachContactType;
    }

    public int getExtensionId() {
        return this.extensionId;
    }

    public ExTensionType getExtensionType() {
        // An unset extension type reads as CONTACT.
        if (this.extensionType == null) {
            return ExTensionType.CONTACT;
        }
        return this.extensionType;
    }

    public int getId() {
        return this.id;
    }

    public abstract boolean contentAvailable();

    public abstract String getContent();

    public abstract ContentValues getContentValues();

    public void setAttachContactId(int attachContactId) {
        this.attachContactId = attachContactId;
    }

    public void setAttachContactType(ContactType contactType) {
        this.attachContactType = contactType;
    }

    public void setExtensionId(int extensionId) {
        this.extensionId = extensionId;
    }

    public void setExtensionType(ExTensionType exTensionType) {
        this.extensionType = exTensionType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public enum ExTensionType {
        CONTACT,
        GUARD;

        /**
         * Out-of-range input maps to CONTACT: 1 gives GUARD, while -1 or 5 give CONTACT.
         */
        public static ExTensionType fromOrdinal(int ordinal) {
            if (ordinal >= 0) {
                ExTensionType[] values = values();
                if (values.length > ordinal) {
                    return values[ordinal];
                }
            }
            return CONTACT;
        }
    }
}
