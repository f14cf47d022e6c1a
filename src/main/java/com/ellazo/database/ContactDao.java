/*
 * Reads and writes the app's chat messages, chat sessions, PBX contact groups, contacts and phone
 * numbers, PBX extensions and contact sub-extensions through a ContentResolver, using the content
 * URIs in PortDatabase. Lookups open a cursor with CursorUtils, turn the first matching row (or
 * every row) into a model object, often by parsing a JSON column, and then close the cursor.
 * Writes build ContentValues by hand and address rows either by an id appended to the URI or by a
 * where clause. Sessions are keyed by account and normalized remote address and are created on
 * demand together with a ContactRecord, after which a background ContactLookupTask starts. Contact
 * and extension syncs insert rows in bulk, in batches of at most 200.
 */
package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.javabean.ContactExtensionGuard;
import com.ellazo.javabean.ContactSubExtension;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.Account;

import contacts.Contact;
import contacts.ContactItem;
import contacts.CursorUtils;
import contacts.ContactGroup;
import contacts.Contact2;
import contacts.ContactType;

import app.contacts.ContactLookupTask;
import app.contacts.ProviderRegistry;
import app.contacts.ConnectionProvider;
import app.contacts.StringUtils;
import app.contacts.SipUriUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so nothing is shared between calls; each method takes the resolver from the
 * context it is given and works only on provider rows.
 */
public class ContactDao {

    /**
     * Goes through obtainSessionInternal with findContact true, so a new session's remote party is
     * resolved from the URI alone, an existing session keeps its stored name, and a session marked
     * deleted is shown again.
     */
    public static ChatSession obtainSessionByNumber(Context context,int accountId, String userName,String domain){
        return obtainSessionInternal(context,accountId,SipUriUtils.normalizeUri(userName,domain), null,true);

    }



    /**
     * Returns the earliest incoming audio message whose time is strictly after timestamp and whose
     * Displayname equals userName, or null when none matches.
     */
    public static ChatMessage findAudioMessage(Context context,String userName,long timestamp){
        // Bound in order: the time as a decimal string, sendout 0 for received messages, a LIKE
        // pattern matching any mime type that starts with audio/, and the sender name.
        String args[]={timestamp+"","0","audio/%",userName};
        Cursor cursor= CursorUtils.query(context.getContentResolver(),
                PortDatabase.MessageColumns.contentUri,null,"messagetime >? AND sendout=? AND mime like ? AND Displayname=?",
                args,"messagetime ASC");

        ChatMessage message=null;
        if (CursorUtils.moveToFirstRow(cursor)){
            message=ChatMessage.fromCursor(cursor);
        }
        CursorUtils.close(cursor);
        return message;
    }

    /**
     * Counts extension rows for a domain through a count(1) projection, so the cursor carries a
     * single row whose count column holds the total.
     */
    public static int countExtensionsByDomain(Context context,String domain, String text){

        String clause="domain=?";
        String args[]=null;
        // An empty or null text counts every extension in the domain; otherwise only rows whose
        // extnumber equals text exactly, so with extensions 100 and 101 stored, a text of 10 gives
        // 0, not 2.
        if(TextUtils.isEmpty(text)){
            args=new String[]{""+domain};
        }else{

            clause+=" and extnumber=?";
            args=new String[]{""+domain,text};

        }

        String columns[]={"count(1) as count"};

        String order="extnumber ASC";

        int total=0;

        Cursor cursor= CursorUtils.query(context.getContentResolver(),PortDatabase.PbxExtensionColumns.contentUri,columns,clause,args,order);
        if (CursorUtils.moveToNextRow(cursor)){
            total=cursor.getInt(CursorUtils.columnIndex(cursor,"count"));
        }
        CursorUtils.close(cursor);
        return total;
    }


    /**
     * Counts one account's contact rows in one group with the same count(1) projection; returns 0
     * when the cursor has no row.
     */
    public static int countContactsInGroup(Context context,String groupId,int accountId){


        String columns[]= new String[]{"count(1) as count"};


        String clause= "accid=? and contactgroupid=?";
        String order="contactgroupid,contactname ASC";

        Uri uri=  PortDatabase.PbxContactColumns.contentUri;



        Cursor cursor= CursorUtils.query(context.getContentResolver(),uri,columns,clause,new String[]{""+accountId,groupId},order);

        int total=0;
        if (CursorUtils.moveToNextRow(cursor)){
            total=cursor.getInt(CursorUtils.columnIndex(cursor,"count"));
        }
        CursorUtils.close(cursor);


        return total;

    }

    /**
     * Counts history rows for calls that were never connected, are not yet seen and were not
     * placed by the account (callout=0), for the account with this row id.
     */
    public static int countUnconnectedCalls(Context context,int accountId){

        int count=0;

        // The subquery rebuilds the account's address from its name and domain columns, so an
        // account with name 100 and domain d1 only counts history rows whose localparty is exactly
        // 100@d1.
        String clause="connected=0 AND localparty=(SELECT name||'@'||domain FROM account WHERE _id=?) AND seen=0 AND callout=0";


        Cursor cursor= CursorUtils.query(context.getContentResolver(),PortDatabase.HistoryColumns.contentUri,null,clause,new String[]{""+accountId},
               "starttime DESC");

        // The whole result set is counted with getCount; the first-row move only separates an
        // empty or null cursor, which yields 0.
        if (CursorUtils.moveToFirstRow(cursor)){
            count=cursor.getCount();
        }else{
            count=0;
        }

        CursorUtils.close(cursor);
        return count;
    }

    /**
     * Writes one sub-extension keyed by the attached contact id, the contact type ordinal, the
     * extension type ordinal and the extension id, and returns the row id the values end up under.
     */
    public static long saveContactSubExtension(Context context, ContactSubExtension extension) {


        ContentResolver resolver= context.getContentResolver();

        String clause="contactId=? AND contactType=? AND extensionSubType=? AND extensionSubId=?";

        // Enum values are stored by ordinal, so reordering ContactType or ExTensionType changes
        // which stored rows these keys match; findContactSubExtension builds the same four keys.
        String args[]={extension.getAttachContactId()+"",extension.getAttachContactType().ordinal()+"",extension.getExtensionType().ordinal()+"",extension.getExtensionId()+""};

        Uri uri= PortDatabase.CExtensionColumns.contentUri;
        // Rows matching all four keys are deleted before the values are written.
        resolver.delete(uri,clause,args);

        ContentValues values= extension.getContentValues();

        long id=0;
        Cursor cursor=CursorUtils.query(resolver,uri,null,clause,args,null);



        if (CursorUtils.moveToFirstRow(cursor)){


            ContactSubExtension existing=ContactExtensionGuard.fromCursor(cursor);
            CursorUtils.close(cursor);

            id=existing.getId();
            resolver.update(ContentUris.withAppendedId(uri,existing.getId()),values,null,null);

        }else{
           CursorUtils.close(cursor);
           Uri insertedUri= resolver.insert(uri,values);

           // insert returns the new row's URI and parseId reads the trailing id from it.
           id= ContentUris.parseId(insertedUri);
        }

        return id;



    }

    /**
     * A null message inserts nothing. prepare runs before toContentValues so the values reflect
     * it, and plainContent is added on top of them. Returns the new row's id, -1 when none.
     */
    public static int saveMessage(Context context,ChatMessage message){


        if(message!=null) {

            message.prepare(context);
            ContentValues values = message.toContentValues();
            values.put("plainContent", message.getPlainContent());


           // The provider's long id is narrowed to int, so the result is only correct while row
           // ids fit in an int.
           return (int) ContentUris.parseId(context.getContentResolver().insert(PortDatabase.MessageColumns.contentUri, values));


        }

        return -1;

    }

    /**
     * Returns the newest message in the conversation between a local and a remote URI that is
     * either incoming, or outgoing and delivered; null when the local URI names no known account,
     * no session exists or no message qualifies.
     */
    public static ChatMessage findLastMessage(Context context, String rUri, String lUri){


        // The argument order differs from this method's own: findSessionByNumber takes the local
        // URI first and derives the account from it.
        ChatSession session=findSessionByNumber(context,lUri,rUri);
        ChatMessage message=null;

        if(session!=null) {

            // AND binds tighter than OR, so this reads session AND ((sendout=1 AND status SUCCESS)
            // OR sendout=0): outgoing messages still processing or failed are skipped, while
            // incoming ones always count.
            String clause = "session_id=? AND (sendout=? AND mStatus=? OR sendout=?)";
            // LIMIT 1 rides on the order clause, so the provider hands back only the newest row.
            String order=
             "messagetime DESC LIMIT 1";


            Cursor cursor=CursorUtils.query(context.getContentResolver(),PortDatabase.MessageColumns.contentUri,
                    null,clause,new String[]{""+session.getId(),"1",""+ ChatMessage.DeliveryStatus.SUCCESS.ordinal(),"0"},order);


            if(CursorUtils.moveToFirstRow(cursor)){

                message=ChatMessage.fromCursor(cursor);
            }


            CursorUtils.close(cursor);


        }

        return message;
    }

    /**
     * Resolves a phone number to a contact in two steps: the phone table gives the owning contact
     * id, then findContactByContactId loads that contact for the same account. Returns null for an
     * empty number or when either step finds nothing.
     */
    public static Contact findContactByPhoneNumber(Context context,String phone, boolean exactly,int accountId){

        Contact contact=null;

        if(!TextUtils.isEmpty(phone)){


            String clause;
            String args[];
            if(exactly){

                clause= "accid =? and phonenumber =?";
                args=new String[]{""+accountId,phone};
            }else{
                // The non-exact form is a suffix match: a phone of 1234 matches a stored 5551234
                // or 1234, but not 12345.
                clause= "accid =? and phonenumber like ?";
                args=new String[]{""+accountId,"%"+phone};
            }

            // When several phone rows match, the one with the lowest _id wins.
            String order=BaseColumns._ID+" ASC";



            Cursor cursor=CursorUtils.query(context.getContentResolver(),PortDatabase.PbxPhoneColumns.contentUri,null,clause,args,order);

            String contactId=null;

            if(CursorUtils.moveToNextRow(cursor)){
                contactId= cursor.getString(CursorUtils.columnIndex(cursor,
                        "phonecontactid"
                ));
            }
            CursorUtils.close(cursor);

            if(!TextUtils.isEmpty(contactId)){
                contact=findContactByContactId(context,contactId,accountId);
            }
        }

        return contact;




    }

    /**
     * Maps one phone or SIP entry to a phone-table row, linking it to its contact by lookup key
     * and account; the item's extra text becomes the type name and phonepbxid is always 0.
     */
    private static ContentValues buildPhoneValues(ContactItem item,String cName,String contactId, int accountId){
        String displayName=item.getExtra();
        String number=item.getValue();

        ContentValues values=null;

        // An entry without a number produces null, which saveGroupsAndContacts skips, so no phone
        // row without a number is written.
        if(!TextUtils.isEmpty(number)){

            values=new ContentValues();

            values.put("phonepbxid",0);
            values.put("phonecontactid",contactId);
            values.put("displayname",cName);
            values.put("phonetype",item.getType());
            values.put("phonetypename",displayName);
            values.put("phonenumber",number);
            values.put("accid",accountId);

        }

        return values;

    }


    /**
     * Rebuilds a contact from the JSON in contactJcontent and sets its sort key to the contact's
     * group id; a null from Contact.fromJson is returned unchanged.
     */
    public static Contact contactFromCursor(Cursor cursor){
        int col=CursorUtils.columnIndex(cursor,
                "contactJcontent"
        );

        String gid=cursor.getString(CursorUtils.columnIndex(cursor,
                "contactgroupid"
        ));

        String raw=cursor.getString(col);
        Contact contact=Contact.fromJson(raw);

        if(contact!=null)
            contact.setSortKey(gid);

        return contact;
    }

    /**
     * Builds an account's group map in two passes: first every group row, keyed by the group id
     * parsed from its JSON, then every contact row, attached to the group named in its
     * contactgroupid column.
     */
    public static HashMap<String,ContactGroup> loadGroupsWithContacts(Context context,int accountId){

        HashMap<String,ContactGroup> groups=new HashMap<>();

        Cursor cursor=null;

        String clause= "accid=?";
        cursor=CursorUtils.query(context.getContentResolver(), PortDatabase.PbxGroupColumns.contentUri,null,clause,
                new String[]{""+accountId},BaseColumns._ID+" ASC");


        while (CursorUtils.moveToNextRow(cursor)){

            String raw=cursor.getString(CursorUtils.columnIndex(cursor,"groupJcontent"));
            ContactGroup group=ContactGroup.fromJson(raw);
            // Groups whose JSON does not parse are left out; a repeated group id keeps the last
            // row read.
            if(group!=null)
                groups.put(group.getGroupId(),group);


        }



        CursorUtils.close(cursor);

        // Contacts arrive sorted by group id and then name, so each group is given its contacts
        // through addItem in name order.
        cursor=CursorUtils.query(context.getContentResolver(), PortDatabase.PbxContactColumns.contentUri,null,"accid=?",
                new String[]{""+accountId},"contactgroupid,contactname ASC");



        while (CursorUtils.moveToNextRow(cursor)){

            String groupId=cursor.getString(CursorUtils.columnIndex(cursor, "contactgroupid"));
            String raw=cursor.getString(CursorUtils.columnIndex(cursor,"contactJcontent"));
            Contact contact=Contact.fromJson(raw);

            contact.setSortKey(groupId);

            // A contact whose group id is not a key of the map is not attached and is absent from
            // the result.
            ContactGroup group=groups.get(groupId);
            if(group!=null) {
                group.addItem(contact);

            }

        }



        CursorUtils.close(cursor);
        return groups;
    }

    /**
     * Applies the given values to the message row with that _id.
     */
    public static void updateMessage(Context context, long messageId, ContentValues values){
        Uri uri= ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri,messageId);
                context.getContentResolver().update(uri,values,null,null);
    }

    /**
     * Sets status, length and content bytes on every message with this message id in this session;
     * the column is named messgeid, as the clause spells it.
     */
    public static void updateMessageContent(Context context,long sessionId,String msgId,int length, ChatMessage.DeliveryStatus status, byte[] content){


        ContentResolver resolver=context.getContentResolver();


        String clause= "messgeid=? AND session_id=?";

        ContentValues values=new ContentValues();
        values.put("mStatus", status.ordinal());
        values.put("messagelen",length);
        values.put("content",content);

        resolver.update(PortDatabase.MessageColumns.contentUri,
                values,clause,new String[]{
                        msgId,""+sessionId});
    }

    /**
     * Finds the row still in flight by its current message id and direction, then replaces that id
     * with serverMessageId. After this call, lookups must use the new id.
     */
    public static void updateMessageStatusBySendout(Context context,boolean sendout,String messageId,String serverMessageId,ChatMessage.DeliveryStatus status){

        ContentResolver resolver=context.getContentResolver();

        // Only rows whose status is still PROCESSING match; rows already marked with another
        // status are left as they are even when the id and direction match. sendout is bound as 1
        // or 0.
        String clause= "messgeid=? AND sendout=? AND mStatus=?";
        ContentValues values=new ContentValues();
        values.put("mStatus", status.ordinal());
        values.put("messgeid",serverMessageId);

        resolver.update(PortDatabase.MessageColumns.contentUri,
                values
                ,clause,
                new String[]{messageId,""+(sendout?1:0),""+ChatMessage.DeliveryStatus.PROCESSING.ordinal()});
    }

    /**
     * Addresses the message by its row _id and overwrites both its message id and its status.
     */
    public static void updateMessageStatusById(Context context,String messageId, long id,ChatMessage.DeliveryStatus status){

        Uri uri= ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri,id);
        ContentResolver resolver=context.getContentResolver();

        ContentValues values=new ContentValues();
        values.put("messgeid",messageId);
        values.put("mStatus", status.ordinal());
        resolver.update(uri,values,null,null);
    }

    /**
     * Updates the status of every row with this message id inside one session; rows with the same
     * id in other sessions are left alone.
     */
    public static void updateMessageStatusInSession(Context context,long sessionId, String messageId,ChatMessage.DeliveryStatus status){

        ContentResolver resolver=context.getContentResolver();

        ContentValues values=new ContentValues();
        values.put("mStatus", status.ordinal());

        resolver.update(PortDatabase.MessageColumns.contentUri,
                values,
                "messgeid=? AND session_id=?",
                new String[]{messageId,""+sessionId});
    }

    /**
     * Marks every message still in PROCESSING as Failed, across all sessions; the ordinal is
     * concatenated into the where clause rather than bound.
     */
    public static void failProcessingMessages(Context context){

        ContentResolver resolver=context.getContentResolver();

        ContentValues values=new ContentValues();
        values.put("mStatus", ChatMessage.DeliveryStatus.Failed.ordinal());
        resolver.update(PortDatabase.MessageColumns.contentUri,
                values, "mStatus="+ ChatMessage.DeliveryStatus.PROCESSING.ordinal(),null);
    }


    public static void showSession(Context context,long sessionId, boolean show){
        updateSessionRemoved(context,sessionId,false);
    }

    /**
     * Writes seen as 0 when the flag is true and 1 when it is false, the same 0 that
     * markSessionMessagesSeen writes for messages it marks.
     */
    public static void updateMessageSeen(Context context,boolean seen,String messageId){

        ContentValues values=new ContentValues();
        values.put("seen",seen?0:1);


       context.getContentResolver().update(PortDatabase.MessageColumns.contentUri,values,"messgeid=?"
                ,new String[]{messageId});
    }
    /**
     * Returns the number of rows changed, which is 0 when no message in the session has that id.
     */
    public static int updateMessageTime(Context context,long sessionId,String messageId, long time){

        ContentValues values=new ContentValues();
        values.put("messagetime",time);


        return context.getContentResolver().update(PortDatabase.MessageColumns.contentUri,values,"messgeid=? AND session_id=?"
                ,new String[]{messageId,""+sessionId});
    }


    /**
     * Sets or clears the removed flag on one session; removing also resets unread_count to 0,
     * while restoring leaves the count as stored.
     */
    public static void updateSessionRemoved(Context context,long sessionId, boolean removed){

        Uri uri= ContentUris.withAppendedId(PortDatabase.SessionColumns.contentUri,sessionId);

        ContentValues values=new ContentValues();
        values.put("removed",removed?1:0);
        if(removed){

            values.put("unread_count",0);
        }


        context.getContentResolver().update(uri,values,null,null);
    }

    /**
     * Sets seen to 0 on every message in the session whose seen is above 0, except those whose
     * messagetype matches audio; with no wildcard in the pattern, the LIKE compares the whole
     * value.
     */
    public static void markSessionMessagesSeen(Context context,long sessionId){


        ContentValues values=new ContentValues();
        values.put("seen",0);
        context.getContentResolver().update(PortDatabase.MessageColumns.contentUri,values,"messagetype not like ? AND session_id=? AND seen>0",new String[]{"audio",""+sessionId});


    }

    /**
     * Overwrites the stored unread count of one session with count.
     */
    public static void updateSessionUnreadCount(Context context,int count, long sessionId){

        ContentValues values=new ContentValues();
        values.put("unread_count",count);

        context.getContentResolver().update(PortDatabase.SessionColumns.contentUri,values,
                "_id=?",new String[]{""+sessionId});

    }


    /**
     * Stores the given JSON text in the session's last_time_syn column.
     */
    public static void updateSessionSyncTime(Context context,long sessionId,String json){

        Uri uri= ContentUris.withAppendedId(PortDatabase.SessionColumns.contentUri,sessionId);

        ContentValues values=new ContentValues();
        values.put("last_time_syn",json);

        context.getContentResolver().update(uri,values,null,null);

    }


    /**
     * Replaces an account's whole PBX address book: rows are built for every group, every contact
     * in it and every phone or SIP number that has a value, then inserted table by table. An empty
     * map therefore just clears the account.
     */
    public static void saveGroupsAndContacts(Context context, HashMap<String,ContactGroup> groupHashMap, int accId){

        ContentResolver resolver=context.getContentResolver();

        List<ContentValues> groupValues=new ArrayList<>();
        List<ContentValues> contactValues=new ArrayList<>();
        List<ContentValues> phoneAndSipValues=new ArrayList<>();

        Set<Map.Entry<String, ContactGroup>> entries=groupHashMap.entrySet();

        // The delete runs before anything is inserted, so rows from an earlier sync never remain
        // next to the new ones; between the delete and the inserts the tables hold nothing for
        // this account.
        deleteAccountData(context,accId);

        for (Map.Entry<String, ContactGroup> entry:entries){

            ContactGroup item=entry.getValue();
            groupValues.add(buildGroupValues(item,accId));

            List<Contact> contacts= item.getItems();

            for (Contact contact:contacts){

                // The contact row records the group it was listed under, which
                // loadGroupsWithContacts later uses to put the contact back into that group.
                contactValues.add(buildContactValues(contact,item.getGroupId(),accId));

                List<ContactItem> phoneAndSipNumbers=contact.getPhoneAndSipNumbers();

                String cId=contact.getLookupKey();
                String cName=contact.getDisplayName();

                for (ContactItem contactItem:phoneAndSipNumbers){

                    ContentValues values=buildPhoneValues(contactItem,cName,cId,accId);
                    if(values!=null){

                        phoneAndSipValues.add(values);
                    }
                }

            }



        }

        ContentValues groups[]=groupValues.toArray(new ContentValues[]{});
        ContentValues contacts[]=contactValues.toArray(new ContentValues[]{});
        ContentValues pas[]=phoneAndSipValues.toArray(new ContentValues[]{});

        // Groups are inserted first, then contacts, then phones.
        bulkInsertInBatches(resolver, PortDatabase.PbxGroupColumns.contentUri,groups);
        bulkInsertInBatches(resolver, PortDatabase.PbxContactColumns.contentUri,contacts);
        bulkInsertInBatches(resolver, PortDatabase.PbxPhoneColumns.contentUri,pas);
    }

    /**
     * Splits values into slices of at most 200 and passes each to bulkInsert. For 450 values the
     * slices are 0-200, 200-400 and 400-450; for exactly 400 the second slice ends at the array
     * length and the loop stops. An empty array makes no call.
     */
    static void bulkInsertInBatches(ContentResolver resolver,Uri uri, ContentValues values[]){

        int begin=0,end=0;

        int BATCH_SIZE=200;

        while (begin<values.length){
            end=begin+BATCH_SIZE;

            ContentValues batch[]=null;

            if(end<values.length){
                batch= Arrays.copyOfRange(values,begin,end);

            }else{
                // Clamps end to the array length for the last slice and assigns it, so begin
                // reaches values.length and the loop ends.
                batch= Arrays.copyOfRange(values,begin,end=values.length);
            }

           resolver.bulkInsert(uri,batch);

            begin=end;

        }


    }



    /**
     * Parses each JSON entry into an extension with the given format version, inserts the ones
     * that parse under the domain and returns them keyed by extension id. Rows already stored are
     * not removed here; deleteExtensionsByDomain does that.
     */
    public static HashMap saveExtensions(Context context, JSONArray entities, String domain, int version){

        ContentResolver resolver=context.getContentResolver();

        List<ContentValues> extensionValues=new ArrayList<>();

        HashMap<String,Contact2> extensionHashMap=new HashMap<>();

        for (int i=0;i<entities.length();i++){

            // A malformed entry is printed and skipped, and the rest of the array is still
            // processed.
            try {

                JSONObject entry=entities.getJSONObject(i);

                String json=entry.toString();

                Contact2 extension=Contact2.parse(entry.toString(),version);

                if(extension!=null){
                    // A repeated id keeps the last extension in the map, but a row is inserted for
                    // each occurrence.
                    extensionHashMap.put(extension.getId(),extension);
                    extensionValues.add(buildExtensionValues(extension,json,domain,version));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        ContentValues values[]=extensionValues.toArray(new ContentValues[]{});
        // An empty list skips the provider call.
        if(values.length>0) {

            bulkInsertInBatches(resolver, PortDatabase.PbxExtensionColumns.contentUri, values);
        }

        return extensionHashMap;
    }


    /**
     * Deletes every extension row for the domain.
     */
    public static void deleteExtensionsByDomain(Context context,String domain){

        context.getContentResolver().delete(PortDatabase.PbxExtensionColumns.contentUri,"domain=?",new String[]{""+domain});

    }

    /**
     * Stores the group's JSON form along with its id, name and account, so loadGroupsWithContacts
     * and findContactGroup can rebuild it from groupJcontent.
     */
    private static ContentValues buildGroupValues(ContactGroup group,int accId){
        ContentValues values=new ContentValues();
        values.put("groupJcontent",group.toString());
        values.put("groupid",group.getGroupId());
        values.put("groupname",group.getName());
        values.put("accid",accId);
        return values;
    }

    /**
     * Stores the contact's JSON form in contactJcontent, which contactFromCursor parses back, plus
     * the lookup key, group, account and name columns that the where and order clauses use.
     */
    private static ContentValues buildContactValues(Contact contact,String groupId,int accId){

        ContentValues values=new ContentValues();
        values.put("contactid",contact.getLookupKey());
        values.put("contactgroupid",groupId);
        values.put("contactJcontent",contact.toString());
        values.put("accid",accId);
        values.put("contactname",contact.getDisplayName());

        return values;
    }

    public static void deleteMessage(Context context,long id){

        Uri uri= ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri,id);

        context.getContentResolver().delete(uri,null,null);

    }


    /**
     * A single id goes through deleteMessage and its row URI; several ids become one delete with a
     * clause such as _id IN (3,7,9), built from the numeric values and logged through the engine.
     * Null or empty arrays do nothing.
     */
    public static void deleteMessages(Context context,Long ids[]){
        if(ids!=null&&ids.length>=1){

            if(ids.length==1){
                deleteMessage(context,ids[0]);

            }else{

                StringBuilder builder=new StringBuilder();
                builder.append(" IN (");
                builder.append(ids[0]);
                for (int i=1;i<ids.length;i++){

                    builder.append(",");
                    builder.append(ids[i]);
                }

                String idsClause=BaseColumns._ID+builder.append(")");
                PortApplication.getEngine().log("deleteMessages",idsClause);
                context.getContentResolver().delete(PortDatabase.MessageColumns.contentUri,idsClause,null);
            }


        }


    }

    /**
     * Removes the extension with this number in this domain.
     */
    public static void deleteExtension(Context context, String number, String domain){

        context.getContentResolver().delete(PortDatabase.PbxExtensionColumns.contentUri,"domain=? and extnumber=?"
                ,new String[]{domain,number});
    }

    /**
     * Clears the account's groups, contacts and phone rows, with one delete per table.
     */
    public static void deleteAccountData(Context context, int accountId){

        context.getContentResolver().delete(PortDatabase.PbxGroupColumns.contentUri,"accid=?",new String[]{""+accountId});
        context.getContentResolver().delete(PortDatabase.PbxContactColumns.contentUri,"accid=?",new String[]{""+accountId});
        context.getContentResolver().delete(PortDatabase.PbxPhoneColumns.contentUri,"accid=?",new String[]{""+accountId});
    }

    public static void removeSession(Context context,long id){

        updateSessionRemoved(context,id,true);
    }

    /**
     * Marks each session removed with its own update; null or empty arrays do nothing.
     */
    public static void removeSessions(Context context,Long ids[]){
        if(ids!=null&&ids.length>=1){
            for (Long id:ids) {
                removeSession(context,id);
            }

        }


    }

    private static ContentValues buildExtensionValues(Contact2 extension, String json, String domain, int version){
        ContentValues values=new ContentValues();
        values.put("extensionId",extension.getId());
        values.put("version",version);
        values.put("extJContent",json);
        values.put("domain",domain);
        values.put("extname",extension.getDisplayName());
        values.put("extnumber",extension.getExtensionNumber());
        // modifytime records when the row was built, in milliseconds; findExtensionByNumber hands
        // it back as the extension's last update.
        values.put("modifytime",System.currentTimeMillis());

        return values;
    }
    /**
     * Matches the session view on the exact remote URI and the account id; getOrCreateSession and
     * obtainSessionInternal pass an address already reduced by SipUriUtils.getAddress, so the
     * stored form and the lookup key agree.
     */
    public static ChatSession findSessionByRemoteUri(Context context, int accountId,String rUri){

        ChatSession session=null;

        Cursor cursor=CursorUtils.query(context.getContentResolver(),PortDatabase.ViewSessionColumns.contentUri,null,"remote_uri=? AND account_id=?"

                ,new String[]{rUri,""+accountId},null);

        if(CursorUtils.moveToFirstRow(cursor)){

            session= ChatSession.fromCursor(cursor);

        }

        CursorUtils.close(cursor);

        return session;
    }

    /**
     * Resolves the account from the user name and domain in the local URI, then finds the session
     * for the remote URI under it; returns null when either part is empty or no such account
     * exists.
     */
    public static ChatSession findSessionByNumber(Context context, String lUri, String rUri){


        ChatSession session=null;

        String userName= SipUriUtils.getUserName(lUri);
        String domain=SipUriUtils.getDomain(lUri);

        if(!StringUtils.isEmpty(userName)&&!StringUtils.isEmpty(domain)){

            Account account=AccountManager.findAccount(context,userName,domain);


            if(account!=null){

                Cursor cursor=CursorUtils.query(context.getContentResolver(),PortDatabase.ViewSessionColumns.contentUri,null,"remote_uri=? AND account_id=?"

                        ,new String[]{rUri,""+account.getId()},null);

                if(CursorUtils.moveToFirstRow(cursor)){

                    session= ChatSession.fromCursor(cursor);

                }

                CursorUtils.close(cursor);
            }

        }


        return session;
    }

    /**
     * Reads one session from the session view by its row id, or null.
     */
    public static ChatSession findSessionById(Context context,long id){

        ChatSession session=null;

        Cursor cursor=CursorUtils.query(context.getContentResolver(),ContentUris.withAppendedId(PortDatabase.ViewSessionColumns.contentUri,id),null,null,null,null);

        if(CursorUtils.moveToFirstRow(cursor)){

            session= ChatSession.fromCursor(cursor);

        }

        CursorUtils.close(cursor);

        return session;
    }


    /**
     * When several rows share the message id in the session, the earliest by messagetime is
     * returned.
     */
    public static ChatMessage findMessageByIdAndSession(Context context,long session, String messgeId){
        ChatMessage message=null;

        Cursor cursor=CursorUtils.query(context.getContentResolver(), PortDatabase.MessageColumns.contentUri,null,
                "messgeid=? AND session_id=?",
                new String[]{messgeId,""+session},
                "messagetime ASC");

        if(CursorUtils.moveToFirstRow(cursor)){
            message=ChatMessage.fromCursor(cursor);
            CursorUtils.close(cursor);
        }else
        {
            CursorUtils.close(cursor);
        }

        return message;
    }
    /**
     * Reads one message by its row id, or null.
     */
    public static ChatMessage findMessageById(Context context, long messageId){

        ChatMessage message=null;
        Uri uri= ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri,messageId);
        Cursor cursor= CursorUtils.query(context.getContentResolver(),uri,null,null,null,null);

        if(CursorUtils.moveToFirstRow(cursor)){
            message=ChatMessage.fromCursor(cursor);
            CursorUtils.close(cursor);
        }else{
            CursorUtils.close(cursor);
        }

        return message;
    }


    /**
     * Loads a contact by lookup key within an account; if several groups hold it, the row that
     * comes first by group id and then name is used.
     */
    public static Contact findContactByContactId(Context context, String lookupKey,int accountId){

        Uri uri= PortDatabase.PbxContactColumns.contentUri;
        String clause= "accid=? and contactid=?";

        Cursor cursor=CursorUtils.query(context.getContentResolver(),uri,null,clause,new String[]{""+accountId, lookupKey},
                "contactgroupid,contactname ASC");


        Contact contact=null;

        if(CursorUtils.moveToNextRow(cursor)){
            contact=contactFromCursor(cursor);
        }
        CursorUtils.close(cursor);

        return contact;

    }
    /**
     * The version stored with each row is passed to Contact2.parse, so each row is read in the
     * format it was saved with.
     */
    public static Contact2 findExtensionById(Context context, String id,String domain) {

        Uri uri= PortDatabase.PbxExtensionColumns.contentUri;
        String clause= "domain=? and extensionId=?";

        Cursor cursor=CursorUtils.query(context.getContentResolver(),uri,null,clause,
                new String[]{""+domain, ""+id},
                "extnumber ASC");


        Contact2 contact=null;

        if(CursorUtils.moveToNextRow(cursor)){
            String raw=cursor.getString(CursorUtils.columnIndex(cursor,"extJContent"));
            int version=cursor.getInt(CursorUtils.columnIndex(cursor,"version"));
            contact=Contact2.parse(raw,version);
        }
        CursorUtils.close(cursor);

        return contact;
    }

    /**
     * Returns null without querying when the domain is empty; otherwise it parses the matching row
     * and copies its modifytime into the extension's last update.
     */
    public static Contact2 findExtensionByNumber(Context context, String number,String domain) {

        if(StringUtils.isNotEmpty(domain)) {
            Uri uri = PortDatabase.PbxExtensionColumns.contentUri;
            String clause = "domain=? and extnumber=?";

            Cursor cursor = CursorUtils.query(context.getContentResolver(), uri, null, clause, new String[]{"" + domain, "" + number},
                    "extnumber ASC");


            Contact2 contact = null;

            if (CursorUtils.moveToNextRow(cursor)) {
                String raw = cursor.getString(CursorUtils.columnIndex(cursor, "extJContent"));
                int version = cursor.getInt(CursorUtils.columnIndex(cursor, "version"));

                long updateAt=cursor.getLong(CursorUtils.columnIndex(cursor, "modifytime"));

                contact = Contact2.parse(raw, version);

                if(contact!=null) {
                    contact.setLastUpdate(updateAt);
                }
            }
            CursorUtils.close(cursor);

            return contact;
        }else{
            return null;
        }
    }


    /**
     * Every matching row is parsed and the last one by _id is returned; an empty group id returns
     * null without a query.
     */
    public static ContactGroup findContactGroup(Context context, int accountId, String groupId) {
        ContactGroup group=null;
        if(StringUtils.isNotEmpty(groupId)){
            Uri uri=PortDatabase.PbxGroupColumns.contentUri;
            String clause="accid=? AND groupid=?";

            Cursor cursor= CursorUtils.query(context.getContentResolver(),uri,null,clause,new String[]{""+accountId,groupId},"_id"+" ASC");
            while (CursorUtils.moveToNextRow(cursor)){

                int colIndex=CursorUtils.columnIndex(cursor, "groupJcontent");
                String json=cursor.getString(colIndex);
                group=ContactGroup.fromJson(json);
            }
            CursorUtils.close(cursor);
        }
        return group;
    }


    /**
     * The type argument is bound to extensionSubId and extensionType's ordinal to
     * extensionSubType, matching the keys saveContactSubExtension writes.
     */
    public static ContactSubExtension findContactSubExtension(Context context,String contactId,ContactType attachType,int type,ContactSubExtension.ExTensionType extensionType){

        Uri uri= PortDatabase.CExtensionColumns.contentUri;

        String clause= "contactId=? AND contactType=? AND extensionSubType=? AND extensionSubId=?";


        Cursor cursor= CursorUtils.query(context.getContentResolver(),uri,null,clause,new String[]{
                ""+contactId,attachType.ordinal()+"",extensionType.ordinal()+"",type+""
        },null);

        ContactSubExtension extension=null;

        if(CursorUtils.moveToFirstRow(cursor)){

            extension= ContactExtensionGuard.fromCursor(cursor);
        }
        CursorUtils.close(cursor);

        return  extension;


    }



    /**
     * Returns the session for an account and remote address, creating it when absent. A new
     * session starts with removed set to 1 and is re-read from the session view; null comes back
     * when no ContactRecord is obtained or the insert gives no positive id.
     */
    private static ChatSession getOrCreateSession(Context context, int accountId, String remoteUri, String name, boolean checkNumber){

        ContentResolver resolver=context.getContentResolver();

        // Reduces the URI to its address form so that lookup and insert use the same key.
        remoteUri=SipUriUtils.getAddress(remoteUri);

        ChatSession session=findSessionByRemoteUri(context,accountId,remoteUri);


        if(session==null){

            ContactRecord contactRecord=null;


            // checkNumber selects whether the contact record is found from the URI alone or also
            // takes the given name.
            if(checkNumber) {
                contactRecord = ContactRecord.findOrCreateByUri(context.getContentResolver(), remoteUri);
            }else{
                contactRecord = ContactRecord.findOrCreate(context.getContentResolver(), remoteUri, name);
            }

            if(contactRecord!=null){
                // a new remote party: find the contact behind it in the background
                new ContactLookupTask().execute(context, (int) contactRecord.id, remoteUri);
                // The lookup task runs in the background, so the record may not yet carry contact
                // details when this method returns.
                ContentValues values=new ContentValues();
                values.put("account_id",accountId);
                values.put("remote_id",contactRecord.id);
                values.put("removed",1);


                Uri insertUri = resolver.insert(PortDatabase.SessionColumns.contentUri, values);
                // The id is narrowed to int before the positive check and the re-read.
                int sessionId = (int) ContentUris.parseId(insertUri);

                if (sessionId > 0) {
                    session = findSessionById(context, sessionId);
                }
            }
        }else{
            //update remote name
            if(!checkNumber){
                // For an existing session, the given name is passed to
                // ContactRecord.updateDisplayName and set on the returned session.
                ContactRecord.updateDisplayName(context.getContentResolver(),session.getRemoteId(),name);
                session.setRemoteName(name);
            }
        }

        return session;
    }


    /**
     * The title is what normalizeUri combines with remoteUri, while rUri becomes the name passed
     * to getOrCreateSession.
     */
    public static ChatSession obtainSessionWithTitle(Context context, int accountId, String remoteUri, String rUri, String title){

        return getOrCreateSession(context,accountId,SipUriUtils.normalizeUri(remoteUri,title),rUri,false);
    }
    /**
     * Finds or creates the session with the contact record resolved from the URI alone; an
     * existing session's name is not changed.
     */
    public static ChatSession obtainSessionByUri(Context context, int accountId, String remoteUri, String domain){
        return getOrCreateSession(context,accountId,SipUriUtils.normalizeUri(remoteUri,domain),null,true);

    }





    /**
     * Follows the same find-or-create steps as getOrCreateSession, with two differences: the
     * inserted session row sets no removed value, and an existing session marked deleted is
     * restored through updateSessionRemoved. With findContact false, shortName names the contact
     * record and, for an existing session, replaces its stored name.
     */
    private static ChatSession obtainSessionInternal(Context context, int accountId, String remoteUri,String shortName, boolean findContact){

        ContentResolver resolver=context.getContentResolver();
        remoteUri=SipUriUtils.getAddress(remoteUri);

        ChatSession session=findSessionByRemoteUri(context,accountId,remoteUri);



        ContactRecord contactRecord=null;

        if(session==null){

            if(findContact){

                contactRecord=ContactRecord.findOrCreateByUri(context.getContentResolver(),remoteUri);

            }else{
                contactRecord= ContactRecord.findOrCreate(context.getContentResolver(),remoteUri,shortName);
            }

            if(contactRecord!=null){
                // a new remote party: find the contact behind it in the background
                new ContactLookupTask().execute(context, (int) contactRecord.id, remoteUri);
                ContentValues values=new ContentValues();
                values.put("account_id",accountId);
                values.put("remote_id",contactRecord.id);


                Uri insertUri = resolver.insert(PortDatabase.SessionColumns.contentUri, values);
                int sessionId = (int) ContentUris.parseId(insertUri);

                if (sessionId > 0) {
                    session = findSessionById(context, sessionId);
                }
            }
        }else{

            if(!findContact){
                ContactRecord.updateDisplayName(context.getContentResolver(),session.getRemoteId(),shortName);
                session.setRemoteName(shortName);
            }

            if(session.isDeleted()){
                updateSessionRemoved(context,session.getId(),false);
            }
        }

        return session;
    }

    /**
     * After obtaining the session, fills in contact details when it has no contact id: a matching
     * PBX extension for the user name and domain of remoteUri links the record to a contact built
     * from that extension; without one, the connection provider, when present, is asked to refresh
     * that extension.
     */
    public static ChatSession obtainSessionWithExtension(Context context, int accountId, String remoteUri, String shortName, String domain){
       ChatSession session=obtainSessionInternal(context,accountId,SipUriUtils.normalizeUri(remoteUri,domain),shortName,false);

       if(StringUtils.isEmpty(session.getRcontactId())){
           //no contact info
           String userName=SipUriUtils.getUserName(remoteUri);
           Contact2 extension=findExtensionByNumber(context,userName,SipUriUtils.getDomain(remoteUri));
           if(extension!=null){
               //extension contact name
               Contact contact=Contact.fromExtension(extension,extension.getDisplayName());

               ContactRecord.updateContactInfo(context.getContentResolver(),session.getRemoteId(),contact.getLookupKey(),contact.getContactType());
           }else{
               // When ProviderRegistry returns null, no refresh is requested and the session is
               // returned as it is.
               ConnectionProvider connectionProvider=ProviderRegistry.createSession();
               if(connectionProvider!=null){

                   connectionProvider.refreshExtension(context,userName);
               }
           }
       }
       return session;
    }



}
