package app.contact.widget;

import contacts.ContactType;

/** The contact and number a number row stands for; set as the tag of the row's number view. */
public class ContactTag {
    public final String id;
    public final String name;
    public final ContactType type;
    public final String number;

    public ContactTag(String id, String name, ContactType type, String number) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.number = number;
    }
}
