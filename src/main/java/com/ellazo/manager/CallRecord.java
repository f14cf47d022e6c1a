/*
 * Represents one call-history row: it is built from live call details or read from a history
 * cursor, written back through toContentValues and single-column updates, and given a group
 * number. fromCursor reads plain history rows, while fromJoinedCursor also reads remote-contact
 * columns and is what findById uses. Grouping compares this record with the newest stored row
 * (highest _id) through isSameCall. A match keeps that row's group and a mismatch uses its group
 * plus one. computeGroup only sets the field; updateGroup skips this record's own row and writes
 * the result back.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.contacts.DateUtils;
import app.contacts.MediaType2;

import com.ellazo.database.PortDatabase;

import contacts.ContactType;
import contacts.CursorUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class CallRecord
{
	/**
	 * Call identifier passed in at construction; it is written to the "callid" column.
	 */
	int callId;	
	private String localParty;
	private boolean callout;
	private int remoteId;
	/**
	 * Database _id of the row; updateInCallTime and updateGroup use it in their selections, so it
	 * must be set before they run.
	 */
	int recordId;
	private int group;
	private long startTime;
	private long endTime;
	private long inCallTime;
	boolean hasRecords=false;
	private int sid;
	private String displayName;
	private MediaType2 mediaType;
	private boolean connected;
	private String contactId;
	/**
	 * Stored as 0 or 1 and starts at 1, so a new record is unseen until setUnseen(false);
	 * toContentValues writes the inverse into "seen".
	 */
	private int unseen = 1;
	private String remoteDisplayName;
	private String remoteUri;
	/**
	 * Defaults to NONE so getContactType does not return null before a contact is assigned.
	 */
	private ContactType contactType=ContactType.NONE;
	
	public CallRecord(int callId,String localParty,int sid,String displayName,MediaType2 mediaType,boolean callout)
	{
		this.callId=callId;
		// Strips one leading URI scheme, so "sips:100@host" becomes "100@host" and "tel:555"
		// becomes "555"; a value with no scheme is kept as is. localParty must be non-null because
		// replaceFirst is called on it.
		this.localParty=localParty.replaceFirst("(^((sip|tel)+(s)?+:))", "");
		// Both cursor factories overwrite sid (and fromCursor also remoteId) after construction.
		this.sid=sid;		
		this.displayName=displayName;
		this.mediaType=mediaType;
		this.callout=callout;		
	}	
	

	/**
	 * Looks up one row by appending id to the history content URI and reads it with the
	 * joined-cursor factory. Returns null when no row matches. The cursor is closed on both paths.
	 */
	public static CallRecord findById(Context ctx,int id)
	{
		final Uri newUri = ContentUris.withAppendedId(PortDatabase.HistoryColumns.contentUri, id);
        CallRecord res=null;
        Cursor cursor =           	
            CursorUtils.query(
                    ctx.getContentResolver(),
                    newUri,
                    null,
                    null, null,
                    null);
        
        if (CursorUtils.moveToFirst(cursor)) {
            res = CallRecord.fromJoinedCursor(cursor);
        }
        CursorUtils.close(cursor);
        
        return res;
	}
	
	/**
	 * Builds a record from the current cursor row. Each column is read only when the cursor has it
	 * (index >= 0); otherwise a default applies: 0 for numbers and "" for display name and local
	 * party. The cursor must already be on a row.
	 */
	public static CallRecord fromCursor(Cursor cursor)
	{		
		final int indexSid = CursorUtils.getColumnIndex(cursor, "sid");
		final int indexCallId=CursorUtils.getColumnIndex(cursor, "callid");
		final int indexStartTime=CursorUtils.getColumnIndex(cursor, "starttime");
		final int indexEndTime=CursorUtils.getColumnIndex(cursor, "endTime");
		final int indexInCallTime=CursorUtils.getColumnIndex(cursor, "incalltime");
		final int indexConnected=CursorUtils.getColumnIndex(cursor, "connected");
		CursorUtils.getColumnIndex(cursor, "seen");
		final int indexGroup=CursorUtils.getColumnIndex(cursor, "_group");
		final int indexCallout=CursorUtils.getColumnIndex(cursor, "callout");		
		final int indexMediaType=CursorUtils.getColumnIndex(cursor, "mediatype");
		final int indexDisplayName=CursorUtils.getColumnIndex(cursor, "displayname");
		final int indexRemoteId=CursorUtils.getColumnIndex(cursor, "remoteid");		
		final int indexLocalParty=CursorUtils.getColumnIndex(cursor, "localparty");
		final int indexHasRecords=CursorUtils.getColumnIndex(cursor, "hasrecords");		
		
		final int indexId=CursorUtils.getColumnIndex(cursor, "_id");
        
		String  localParty="";
		int remoteId=0; 
		int callid=0;
		long startTime=0;
		long endTime=0;
		long incalltime=0;
		int mediatype=0;
		int callout=0;
		int connected=0;
		int hasRecordsInt=0;
		int id=0;
		int groupId=0;
		int sid=0;
		
		// Missing columns fall back to defaults instead of throwing, so a projection with fewer
		// columns still yields a record.
		String displayName=(indexDisplayName >= 0) ?  cursor.getString(indexDisplayName) : "";
		remoteId=(indexRemoteId >=0)?cursor.getInt(indexRemoteId):0;		
		localParty=(indexLocalParty>=0)?cursor.getString(indexLocalParty):localParty;
		
		startTime=(indexStartTime >=0)?cursor.getLong(indexStartTime):0;
		endTime=(indexEndTime >=0)? cursor.getLong(indexEndTime):0;
		incalltime=(indexInCallTime>=0)? cursor.getLong(indexInCallTime):0;
		mediatype=(indexMediaType >=0)? cursor.getInt(indexMediaType):0;
		connected=(indexConnected >=0)? cursor.getInt(indexConnected):0;
		callid=(indexCallId >=0)? cursor.getInt(indexCallId):0;
		hasRecordsInt=(indexHasRecords >=0)? cursor.getInt(indexHasRecords):0;
		callout=(indexCallout >=0)? cursor.getInt(indexCallout):0;
		id=(indexId >=0)? cursor.getInt(indexId):0;
		groupId=(indexGroup >=0)? cursor.getInt(indexGroup):0;
		sid=(indexSid >=0)? cursor.getInt(indexSid):0;
		
		// remoteId takes the constructor's sid position here; the assignments below then set sid
		// and remoteId from their own columns.
		CallRecord record=new CallRecord(callid, localParty,remoteId , displayName, MediaType2.fromIndex(mediatype), callout>0);
		record.setStartTime(startTime);
		record.setEndTime(endTime);
		record.setInCallTime(incalltime);
		// connected and callout are true for any positive value, but hasRecords is true only for
		// exactly 1, so a stored 2 gives connected=true and hasRecords=false.
		record.setConnected(connected>0);
		record.setHasRecords(hasRecordsInt==1);
		record.remoteId=remoteId;		
		record.recordId=id;
		record.group=groupId;
		record.sid=sid;
		
		return record;		
	}
	
	/**
	 * Same column reading as fromCursor, plus the joined contact columns rcontact_id, remote_uri,
	 * rcontact_type and remote_display_name. Here sid comes from the "sid" column of the joined
	 * row. remoteId is passed only through the constructor's sid argument, so the remoteId field
	 * is not assigned.
	 */
	public static CallRecord fromJoinedCursor(Cursor cursor)
	{		
		final int indexCallId=CursorUtils.getColumnIndex(cursor, "callid");
		final int indexStartTime=CursorUtils.getColumnIndex(cursor, "starttime");
		final int indexEndTime=CursorUtils.getColumnIndex(cursor, "endTime");
		final int indexInCallTime=CursorUtils.getColumnIndex(cursor, "incalltime");
		final int indexConnected=CursorUtils.getColumnIndex(cursor, "connected"); 
		CursorUtils.getColumnIndex(cursor, "seen");
        final int indexHasRecords=CursorUtils.getColumnIndex(cursor, "hasrecords");
		final int indexCallout=CursorUtils.getColumnIndex(cursor, "callout");
		final int indexGroup=CursorUtils.getColumnIndex(cursor, "_group");
		final int indexMediaType=CursorUtils.getColumnIndex(cursor, "mediatype");
		final int indexDisplayName=CursorUtils.getColumnIndex(cursor, "displayname");
		final int indexRemoteId=CursorUtils.getColumnIndex(cursor, "remoteid");		
		final int indexLocalParty=CursorUtils.getColumnIndex(cursor, "localparty");
		
		final int indexRemoteContactId=CursorUtils.getColumnIndex(cursor, "rcontact_id");
		final int indexRemoteContactSid=CursorUtils.getColumnIndex(cursor, "sid");
		final int indexRemoteContactUri=CursorUtils.getColumnIndex(cursor, "remote_uri");
		final int indexRemoteContactType=CursorUtils.getColumnIndex(cursor, "rcontact_type");
		final int indexRemoteContactDisplayName=CursorUtils.getColumnIndex(cursor, "remote_display_name");
		
		
		final int indexId=CursorUtils.getColumnIndex(cursor, "_id");
        
		String  localParty="";
		int remoteId=0; 
		int callid=0;
		long startTime=0;
		long endTime=0;
		long incalltime=0;
		int mediatype=0;
		int callout=0;
		int connected=0;
		int hasRecordsInt=0;
		int id=0;
		int groupId=0;
		
		String displayName=(indexDisplayName >= 0) ?  cursor.getString(indexDisplayName) : "";
		remoteId=(indexRemoteId >=0)?cursor.getInt(indexRemoteId):0;		
		localParty=(indexLocalParty>=0)?cursor.getString(indexLocalParty):localParty;
		
		startTime=(indexStartTime >=0)?cursor.getLong(indexStartTime):0;
		endTime=(indexEndTime >=0)? cursor.getLong(indexEndTime):0;
		incalltime=(indexInCallTime>=0)? cursor.getLong(indexInCallTime):0;
		mediatype=(indexMediaType >=0)? cursor.getInt(indexMediaType):0;
		connected=(indexConnected >=0)? cursor.getInt(indexConnected):0;
		callid=(indexCallId >=0)? cursor.getInt(indexCallId):0;
		callout=(indexCallout >=0)? cursor.getInt(indexCallout):0;
		id=(indexId >=0)? cursor.getInt(indexId):0;
		groupId=(indexGroup >=0)? cursor.getInt(indexGroup):0;
		hasRecordsInt=(indexHasRecords >=0)? cursor.getInt(indexHasRecords):0;
		
		CallRecord record=new CallRecord(callid, localParty,remoteId , displayName, MediaType2.fromIndex(mediatype), callout>0);
		record.setStartTime(startTime);
		record.setEndTime(endTime);
		record.setInCallTime(incalltime);
		record.setConnected(connected>0);
		record.setHasRecords(hasRecordsInt==1);
		record.recordId=id;
		
		String remoteContactId=(indexRemoteContactId >=0)?cursor.getString(indexRemoteContactId):"";
		String remoteContactUri=(indexRemoteContactUri >=0)?cursor.getString(indexRemoteContactUri):"";
		String remoteContactDisplayName=(indexRemoteContactDisplayName >=0)?cursor.getString(indexRemoteContactDisplayName):"";
		// A missing rcontact_type column becomes -1, and ContactType.fromIndex then maps that
		// value to the stored contact type.
		int remoteContactType=(indexRemoteContactType>=0)?cursor.getInt(indexRemoteContactType):-1;
		int remoteContactSid=(indexRemoteContactSid>=0)?cursor.getInt(indexRemoteContactSid):0;
		
		record.contactId=remoteContactId;
		record.contactType=ContactType.fromIndex(remoteContactType);
		record.group=groupId;
		record.remoteDisplayName=remoteContactDisplayName;
		record.remoteUri=remoteContactUri;
		record.sid=remoteContactSid;
		
		return record;		
	}
	
	public void setInCallTime(long inCallTime)
	{
		this.inCallTime=inCallTime;
	}
	
	public void setConnected(boolean connected)
	{
		this.connected=connected;	
	}
	
	/**
	 * Returns the value it stored so a caller can assign and use it in one expression.
	 */
	public String setContactId(String contactId) {
		this.contactId = contactId;
		return contactId;
	}

	/**
	 * A null argument is replaced with NONE, and the stored value is returned, so the result is
	 * never null.
	 */
	public ContactType setContactType(ContactType contactType) {
		if (contactType == null) {
			contactType = ContactType.NONE;
		}
		this.contactType = contactType;
		return contactType;
	}

	public void setEndTime(long endTime)
	{
		this.endTime=endTime;
	}
	public void setHasRecords(boolean hasRecords)
	{
		this.hasRecords=hasRecords;
	}
	
	public void setUnseen(boolean isunseen)
	{
		this.unseen = (isunseen) ? 1 : 0;
	}
	
	public void setRemoteDisplayName(String remoteDisplayName)
	{
		this.remoteDisplayName=remoteDisplayName;
	}
	
	public void setRemoteUri(String remoteUri)
	{
		this.remoteUri=remoteUri;		
	}
	
	public void setRecordId(int id)
	{
		this.recordId=id;
	}
	
	public void setStartTime(long startTime)
	{
		this.startTime=startTime;
	}
	
	/**
	 * Writes only the incalltime column, and only for the row whose _id equals recordId.
	 */
	public void updateInCallTime(ContentResolver resolver)
	{
		ContentValues values=new ContentValues();
    	values.put("incalltime",getInCallTime());
    	resolver.update(PortDatabase.NewHistoryColumns.contentUri, values,"_id=="+getRecordId(),null);		
	}
	
	/**
	 * Recomputes the group against the newest row other than this one. With no other rows the
	 * group is 1. Example: the newest other row has group 4; a matching call gives 4 and a
	 * different one gives 5.
	 */
	public void updateGroup(ContentResolver resolver)
	{
		int groupId=1;
		Cursor cursor= CursorUtils.query(
                resolver,
                PortDatabase.NewHistoryColumns.contentUri,
                null,
                "_id<>"+getRecordId(), 
                null,
                "_id DESC");
		
		if(CursorUtils.moveToFirst(cursor))
        {
        	CallRecord calllog=CallRecord.fromCursor(cursor);
        	if(this.isSameCall(calllog))                	
        		groupId=calllog.getGroup();                     
        	else
        		groupId=calllog.getGroup() + 1;                     
        	
        }

		CursorUtils.close(cursor);		
		
		// Skips the database write when the stored group already matches.
		if(group==groupId)
			return;
		
		//update group
    	ContentValues values=new ContentValues();
    	values.put("_group",groupId);
    	resolver.update(PortDatabase.NewHistoryColumns.contentUri, values,"_id=="+getRecordId(),null);
    	
    	// The field is updated only after the row has been written, so it follows what was saved.
    	group=groupId;
	}
	
	/**
	 * Same rule as updateGroup, but this record's own row is not excluded from the query. Nothing
	 * is written; only the field and the return value change.
	 */
	public int computeGroup(ContentResolver resolver)
	{
		
		Cursor cursor= CursorUtils.query(
                resolver,
                PortDatabase.NewHistoryColumns.contentUri,
                null,
                null, 
                null,
                "_id DESC");
		int groupId=1;
		if(CursorUtils.moveToFirst(cursor))
        {
        	CallRecord calllog=CallRecord.fromCursor(cursor);
        	if(this.isSameCall(calllog))
        		groupId=calllog.getGroup();
        	else
        		groupId=calllog.getGroup() + 1;
        }
		CursorUtils.close(cursor);
		group=groupId;
		return groupId;
	}
	
	public boolean isCallout()
	{
		return callout;
	}
	
	/**
	 * Puts the connected duration (endTime minus inCallTime) into a GMT calendar as milliseconds
	 * since the epoch, so its hour, minute and second fields read as elapsed time. Example:
	 * inCallTime 1000 and endTime 66000 give 65000 ms, which is minute 1, second 5. An unconnected
	 * call gives 0.
	 */
	public Calendar getDurationCalendar()
	{
		Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));		
		calendar.setTimeInMillis((connected)?getEndTime()-getInCallTime():0);
		return calendar;		
	}
	
	public int getCallId()
	{
		return callId;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public long getInCallTime()
	{
		return inCallTime;
	}
	
	public String getContactId()
	{
		return contactId;
	}
	
	public ContactType getContactType()
	{
		return contactType;
	}	
	
	/**
	 * Builds the column values for an insert or update. It omits _id, _group, remoteid and the
	 * contact columns, so those must be set elsewhere. Booleans are stored as 1/0, and the media
	 * type is stored as its enum ordinal.
	 */
	public ContentValues toContentValues()
	{
		ContentValues values=new ContentValues();
		values.put("starttime",getStartTime());
		values.put("hasrecords",isHasRecords()?1:0);
		values.put("endTime",getEndTime());
		values.put("incalltime",getInCallTime());
		values.put("displayname",getDisplayName());		
		values.put("sid",sid);
		values.put("localparty",getLocalParty());
		values.put("connected",isConnected()?1:0);
		values.put("mediatype",getMediaType().ordinal());
		values.put("seen",isUnseen()?0:1);		
		values.put("callid",getCallId());
		values.put("callout",isCallout()?1:0);
		return values;
	}

	public String getDisplayName()
	{
		// Returns "" instead of null so the value can be put into ContentValues or shown directly.
		return (displayName==null)?"":displayName;
	}
	
	public long getEndTime() 
	{
		return endTime;
	}
	
	public int getGroup()
	{
		return group;
	}
	
	public boolean isHasRecords()
	{
		return hasRecords;
	}
	
	/**
	 * Boxed return value; callers concatenate it into "_id==" selection strings.
	 */
	public Integer getRecordId()
	{
		return recordId;
	}
	
	public String getLocalParty()
	{
		return localParty;
	}
	public MediaType2 getMediaType()
	{
		return mediaType;
	}
	
	public String getRemoteDisplayName()
	{
		return remoteDisplayName;		
	}
	
	public int getRemoteId()
	{
		return remoteId;
	}

	public String getRemoteUri()
	{
		return remoteUri;
	}
	
	/**
	 * Widens the int sid to long; isSameCall compares these widened values.
	 */
	public long getSid()
	{
		return sid;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public boolean isUnseen()
	{
		return (unseen != 0);
	}
	
	/**
	 * Two records count as the same call when sid, media type, connected flag and direction match
	 * and both start times fall on the same calendar day. Both calendars use the default time
	 * zone, so a call at 23:50 and one at 00:10 the next day are different calls even though they
	 * are 20 minutes apart. A null record is never the same call.
	 */
	public boolean isSameCall(CallRecord record)
	{
		if(record==null)
			return false;		
			
		Calendar calendar=Calendar.getInstance();
		Calendar recordcalendar=Calendar.getInstance();
		recordcalendar.setTimeInMillis(record.getStartTime());		
		calendar.setTimeInMillis(getStartTime());
		
		if((record.getSid()==getSid())&&
				(record.getMediaType()==getMediaType())&&
				(record.isConnected()==isConnected())&&
					DateUtils.isSameCalendarDay(recordcalendar, calendar)&&
						(record.isCallout()==isCallout()))
			return true;				
		return false;
	}	
}
