/*
 * Round-trips PBX phonebook JSON through Contact. Each test parses a record with fromJsonV12 or
 * fromJsonV16, turns the result into its stored string with toString and reads that back with
 * fromJson, so the asserts cover only the fields that survive storage. A group whose name holds
 * quotes is round-tripped the same way through ContactGroup.
 */
package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PBX phonebook records as the v12 and v16 syncs parse them, stored and read back as ContactDao does. */
@RunWith(RobolectricTestRunner.class)
public class ContactJsonTest {

    /**
     * Only two phone fields are filled, business and mobile_phone, so two numbers are expected,
     * business first. Its display value is expected to lose spaces, brackets and the dash: "+1
     * (555) 010-0199" becomes "+15550100199".
     */
    private static final String V12 = "{\"id\":\"7\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"company\":\"Acme\","
            + "\"business\":\"+1 (555) 010-0199\",\"business2\":\"\",\"home_phone\":\"\",\"home_phone2\":\"\",\"mobile_phone\":\"600\","
            + "\"mobile_phone2\":\"\",\"email\":\"ann@acme.test\",\"home_fax\":\"\",\"business_fax\":\"\",\"other\":\"\",\"pager\":\"\",\"type\":\"1\"}";

    @Test
    public void v12RecordParsesAndSurvivesStorage() throws Exception {
        Contact contact = Contact.fromJson(Contact.fromJsonV12(new JSONObject(V12)).toString());
        assertEquals("7", contact.getLookupKey());
        assertEquals("Ann Lee", contact.getDisplayName());
        Contact.StructuredName name = (Contact.StructuredName) contact.getNames().get(0);
        assertEquals("Ann", name.getGivenName());
        assertEquals("Lee", name.getFamilyName());
        assertEquals(2, contact.getPhones().size());
        assertEquals("+15550100199", contact.getPhones().get(0).getDisplayValue());
        assertEquals(ContactType.CONTACT_TYPE_NETWORK, contact.getContactType());
    }

    @Test
    public void v16RecordWithoutNameShowsCompany() throws Exception {
        // Swapping first_name and last_name for an empty name gives the v16 shape; with no name,
        // the display name is expected to fall back to the company, "Acme".
        JSONObject json = new JSONObject(V12.replace("\"first_name\":\"Ann\",\"last_name\":\"Lee\"", "\"name\":\"\""));
        Contact contact = Contact.fromJson(Contact.fromJsonV16(json).toString());
        assertEquals("Acme", contact.getDisplayName());
        assertEquals("600", contact.getPhones().get(1).getValue());
        // A v16 record that lacks the business_fax key is expected to be rejected with null rather
        // than parsed.
        json.remove("business_fax");
        assertNull(Contact.fromJsonV16(json));
    }

    @Test
    public void groupWithQuotesInNameSurvivesStorage() {
        // The name holds quotes and an ampersand and the last argument a backslash, all characters
        // the stored string must escape to read back unchanged.
        ContactGroup group = ContactGroup.fromJson(new ContactGroup("g-1", "R&D \"Lab\"", 3, "a\\b").toString());
        assertEquals("g-1", group.getGroupId());
        assertEquals("R&D \"Lab\"", group.getName());
    }
}
