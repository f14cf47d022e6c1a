/*
 * Defines the on-device SQLite schema (accounts, call history, chat sessions and messages, call
 * rules, subscriptions and PBX directory data) together with content URIs for its tables and
 * views, and opens it through a nested SQLiteOpenHelper at schema version 25. A fresh database is
 * built by onCreate. An older one goes through onUpgrade, which either drops everything and
 * rebuilds it (below version 6) or runs the ordered migration methods declared on the outer class.
 * SQL triggers, several of them defined as instance string fields, keep session unread counts,
 * last status and soft-deleted messages consistent and allow only one default account and one
 * active tpaccount row. Callers get handles from readDatabase or writeDatabase, and the first read
 * also points SQLite's temporary files at the cache directory.
 */
package com.ellazo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.ChatMessage;

import app.contacts.AesDecryptor;
import app.contacts.KeyStoreCipher;
import contacts.CursorUtils;

import java.io.File;

public class PortDatabase {

    /**
     * Each *Columns class pairs a URI path under one content authority with a table or view
     * created below, and BaseColumns supplies the _id name that every table here uses as its
     * AUTOINCREMENT key. The default* fields are all null; passed to a query, a null selection,
     * projection, sort order or grouping means no filter, all columns, the default order and no
     * grouping.
     */
    public static final class AccountColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/account");
        public static final String defaultSortOrder = null;
        public static final String defaultSelection = null;
        public static final String defaultProjection = null;
        public static final String defaultGroupBy = null;
    }

    public static final class RecordsColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/records");
    }

    public static final class TpAccountColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/tpaccount");
    }

    public static final class NewHistoryColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/newhistory");
        public static final String defaultSortOrder = null;
        /**
         * Unlike the other members this field is not final. It holds the name of
         * newhistory.remoteid, which onCreate declares with DEFAULT 0 and which migration step 5
         * skips when it is 0.
         */
        public static String remoteIdColumn = "remoteid";
        public static final String defaultSelection = null;
    }

    public static final class MessageColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/message");
        public static final String defaultSortOrder = null;

        public static String defaultSelection = null;
        public static String defaultProjection = null;

        /**
         * onCreate uses this string for the message table, so a new install already has
         * messagelen, removed (added at version 10), messagetype (version 11) and plainContent
         * (version 25), the same columns an upgraded table ends up with.
         */
        public static String createTableSql = "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT,messagetime INTEGER,messagelen INTEGER,removed INTEGER DEFAULT 0,session_id INTEGER,sendout INTEGER,Displayname TEXT,seen INTEGER,mStatus INTEGER,mime TEXT,description TEXT,content BLOB,messgeid TEXT,messagetype TEXT,plainContent TEXT);";
    }

    public static final class SessionColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/session");
    }

    public static final class RemoteColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/remote");
    }

    public static final class ViewSessionColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/view_session");
    }

    public static final class HistoryColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/view_history");
        public static final Uri noGroupContentUri = Uri.parse("content://ng.stn.app.enterprise.data/view_history_noGroup");
    }

    public static final class CallRuleColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/callrule");
    }


    public static final class SubscribeColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/subscribe");
    }

    public static final class CExtensionColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/cextension");
    }

    public static final class PbxGroupColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/pbxgroup");
    }

    public static final class PbxContactColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/pbxcontact");
    }

    public static final class PbxPhoneColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/pbxphone");
    }

    public static final class PbxExtensionColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://ng.stn.app.enterprise.data/pbxExtension");
    }

    /**
     * A non-static inner class, because it reads and sets the outer databaseReady flag and builds
     * triggers from the outer instance's SQL strings. Those fields are set by their initializers
     * before the PortDatabase constructor body creates this helper.
     */
    private class SchemaOpenHelper extends SQLiteOpenHelper {
        final Context context;

        SchemaOpenHelper(Context c) {
            // The version passed here must equal the target of the last onUpgrade block (oldV <
            // 25). A schema change needs both a higher number here and a new block there.
            super(c, "PortSip.db", null, 25);
            this.context = c;
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            if (!databaseReady) {
                // keep SQLite temporary files in the app's cache directory
                String tempDir = context.getCacheDir().getAbsolutePath() + "/databases";
                File checkTmp = new File(tempDir);
                if (checkTmp.isDirectory() || checkTmp.mkdirs()){
                    SQLiteDatabase db = super.getReadableDatabase();
                    db.execSQL("PRAGMA temp_store_directory = '" + tempDir + "'");
                }
                // The flag is set even if mkdirs failed, so the directory step is not retried on
                // later reads.
                databaseReady = true;
            }

            // After the first call this simply returns the helper's cached connection.
            // writeDatabase goes straight to getWritableDatabase and never passes through the
            // block above.
            return super.getReadableDatabase();
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // New installs get localid and sid directly. Upgraded tables receive them from
            // migrateCallHistoryAndSessions, after rebuildNewHistory had recreated the table
            // without them.
            db.execSQL("CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,mediatype INTEGER,starttime INTEGER,endTime INTEGER,hasrecords INTEGER,_group INTEGER,incalltime INTEGER,localparty TEXT,remoteid INTEGER DEFAULT 0,displayname TEXT,callid INTEGER,callout INTEGER,seen INTEGER,connected INTEGER,localid INTEGER, sid INTEGER);");

            // defaul marks the default account; the defaut_account_* triggers below keep at most
            // one row with defaul>0.
            db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,disname TEXT,pwd TEXT,realm TEXT,transport INTEGER,port INTEGER,author TEXT,domain TEXT,defaul INTEGER,rememberme INTEGER,enablelog INTEGER,enablestun INTEGER,stunserver TEXT,stunport INTEGER,fowardmode INTEGER DEFAULT 0,fowardtime INTEGER DEFAULT 20,distrubmode INTEGER DEFAULT 0,fowardto TEXT,voicemail TEXT,mailcount INTEGER DEFAULT 0,avatar BLOB,last_time_signin INTEGER,presence INTEGER DEFAULT 5,presence_status TEXT, emailaddr TEXT, emailpwd TEXT,removed INTEGER DEFAULT 0,protocols TEXT, serverip TEXT);");

            db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT,filename TEXT,sipfrom TEXT,sipto TEXT,recordtime INTEGER,duration INTEGER,sessionid INTEGER,mediatype INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS tpaccount (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,userpwd TEXT,userdomain TEXT,active INTEGER,retain1 INTEGER,retain2 INTEGER DEFAULT 0,retain3 TEXT,retain4 TEXT );");

            db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,local_uri TEXT,remote_id INTEGER,removed INTEGER DEFAULT 0,status TEXT,last_time_connect INTEGER,last_time_syn TEXT,unread_count INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE version (_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id INTEGER,rawcontact_id INTEGER,contact_type INTEGER,contact_version INTEGER, INTEGER);");

            db.execSQL("CREATE TABLE remote (_id INTEGER PRIMARY KEY AUTOINCREMENT,rcontact_id INTEGER DEFAULT 0,rcontact_type INTEGER DEFAULT 0,remote_uri TEXT,remote_display_name TEXT);");

            // The message table is created before its triggers because CREATE TRIGGER needs its
            // table to exist.
            db.execSQL(MessageColumns.createTableSql);

            // These inner joins leave out any session whose remote_id or account_id has no
            // matching row, so such sessions exist in the table but not in the view.
            db.execSQL("CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,last_time_syn,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name,name,domain FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;");
            // History rows show up only when sid resolves to a session and that session's remote
            // and account rows exist; rows with a null or dangling sid are left out.
            db.execSQL("CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id INNER JOIN account ON account._id=session.account_id;");

            // rulepriority defaults to 0, but the rulepriority trigger overwrites it after each
            // insert with MAX(rulepriority)+1 over the whole table, new row included. For example,
            // with existing priorities 1, 2 and 3 a new rule gets 4, and a rule inserted with 9
            // gets 10.
            db.execSQL("CREATE TABLE callrule (_id INTEGER PRIMARY KEY AUTOINCREMENT,accountid INTEGER,rulename TEXT NOT NULL,rulematcher TEXT,addprefix TEXT,rulepriority INTEGER DEFAULT 0,ruleenable INTEGER DEFAULT 1,delprefix TEXT );");

            db.execSQL("CREATE TABLE subscribe (_id INTEGER PRIMARY KEY AUTOINCREMENT,subdesc TEXT,subdisname TEXT,subremote TEXT,sublocal TEXT,subid INTEGER,subseen INTEGER DEFAULT 0,subtime INTEGER,subaction INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE cextension (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactType INTEGER,contactId INTEGER DEFAULT 0,extensionSubType INTEGER,extensionSubId INTEGER DEFAULT 0,content TEXT,removed INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE IF NOT EXISTS pbxgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT,groupid TEXT,groupname TEXT,groupJcontent TEXT,accid INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS pbxcontact (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT,contactgroupid TEXT,contactname TEXT,contactJcontent TEXT,accid INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS pbxphone (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonepbxid TEXT,phonecontactid TEXT,phonetype INTEGER,phonetypename TEXT,phonenumber TEXT,accid INTEGER,displayname TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS dndrule (_id INTEGER PRIMARY KEY AUTOINCREMENT,accountid INTEGER,rulename TEXT NOT NULL,starttime INTEGER,endtime INTEGER,rulepriority INTEGER DEFAULT 0,ruleenable INTEGER DEFAULT 1,repeat TEXT );");

            // The UNIQUE pair means a second row with the same domain and extensionId makes a
            // plain insert fail with a constraint error.
            db.execSQL("CREATE TABLE IF NOT EXISTS pbxExtension (_id INTEGER PRIMARY KEY AUTOINCREMENT,extensionId TEXT,stub TEXT,extname TEXT,domain TEXT,extnumber TEXT,extJContent TEXT,accid INTEGER,modifytime INTEGER,version INTEGER,UNIQUE(domain,extensionId));");

            // RAISE(ROLLBACK) aborts the statement and rolls back the enclosing transaction.
            // Inserting a message with session_id 42 when no session 42 exists therefore fails
            // with the message 'on session_id'.
            db.execSQL("create trigger message_insert_check before insert on message for each row begin "
                + "select raise(rollback,'on session_id') where (select _id from session where _id=new.session_id) is null; "
                + "end;");

            // A new row with seen greater than 0 counts as unread and adds 1 to its session's
            // unread_count; rows inserted with seen 0 or less leave the count unchanged.
            db.execSQL("create trigger insert_unread after insert on message for each row when new.seen>0 begin "
                + "update session set unread_count=unread_count+1 where _id=new.session_id; "
                + "end;");

            // Every insert copies the message description and time into the session's status and
            // last_time_connect, so the session always reflects the most recently inserted row
            // rather than the newest messagetime.
            db.execSQL("create trigger insert_message after insert on message for each row begin "
                + "update session set status=new.description, last_time_connect= new.messagetime where _id=new.session_id; "
                + "end;");

            // This trigger and update_unread react only when seen crosses the 0 boundary. 1 to 0
            // subtracts 1, 0 to 1 adds 1, and 2 to 1 or 0 to 0 changes nothing, so unread_count
            // stays equal to the number of rows with seen>0.
            db.execSQL("create trigger update_read before update on message for each row when old.seen>0 AND new.seen<=0 begin "
                + "update session set unread_count=unread_count-1 where _id=new.session_id; "
                + "end;");

            db.execSQL("create trigger update_unread before update on message for each row when old.seen<=0 AND new.seen>0 begin "
                + "update session set unread_count=unread_count+1 where _id=new.session_id; "
                + "end;");

            // Deleting a session first deletes its messages. Each of those deletes still passes
            // through messge_delete, defined further down.
            db.execSQL(sessionDeleteTrigger);

            // The bulk clear runs before the new row is written, so the inserted row is left as
            // the only one with defaul>0.
            db.execSQL("create trigger defaut_account_insert before insert on account for each row when new.defaul>0 begin "
                + "update account set defaul=0; "
                + "end;");

            // This fires only when a row changes from non-default to default. Re-saving a row that
            // is already the default leaves the others untouched.
            db.execSQL("create trigger defaut_account_update before update on account for each row when new.defaul>0 AND old.defaul<=0 begin "
                + "update account set defaul=0; "
                + "end;");

            // Deleting an account also deletes its call rules, matched through callrule.accountid.
            db.execSQL("create trigger count_del before delete on account for each row begin "
                + "delete from callrule where accountid=old._id; "
                + "end;");

            // when inserted, a rule gets the highest priority.
            db.execSQL("create trigger rulepriority after insert on callrule for each row begin "
                + "update callrule set rulepriority=(SELECT MAX(rulepriority) FROM callrule)+1 WHERE _id=new._id; "
                + "end;");

            // dropTrigger ignores any error, so these drops do nothing on a fresh database or
            // after dropAllTriggers. Dropping first lets the same create statements be reused
            // during upgrades.
            dropTrigger(db, "session_update_delete");
            db.execSQL(sessionUpdateDeleteTrigger);

            dropTrigger(db, "messge_delete");
            db.execSQL(messageDeleteTrigger);

            // for activeaccount field. Only one line can set to 1.
            // the other lines will be set to 0 automatically.
            dropTrigger(db, "insertActiveTPaccount");
            // Example: inserting a row with active=1 while row 3 is active sets row 3 to 0 first,
            // and the new row keeps 1.
            db.execSQL(insertActiveTpAccountTrigger);

            dropTrigger(db, "updateActiveTPaccount");
            db.execSQL(updateActiveTpAccountTrigger);

            PortApplication.getEngine().log("DBHelperBase", db.getPath() + "created");
        }

        @Override
        public void onOpen (SQLiteDatabase db){
            // Logs the path and open state on every open, read-only or writable.
            PortApplication.getEngine().log("DBHelperBase", db.getPath() + "onOpen" + db.isOpen());
            // SQLite enables foreign-key enforcement per connection, so it has to be set on each
            // open. It is skipped on read-only connections.
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys = ON;");
            }
        }

        @Override
        public void onUpgrade (SQLiteDatabase db,int oldV, int newV){
            // Each block runs for every version at or above oldV, in ascending order, so an old
            // install replays every later step. Below version 6 onCreate builds the final schema
            // and the later steps are skipped.
            if (oldV <= 1) {
                upgradeToVersion2(db);
            }
            if (oldV <= 2) {
                upgradeToVersion3(db);
            }
            if (oldV <= 3) {
                upgradeToVersion4(db);
            }
            if (oldV < 6) {
                // Triggers and views are removed before tables, so that onCreate's CREATE TRIGGER
                // and CREATE VIEW statements do not collide with leftovers. Dropping a table does
                // not remove views that reference it.
                dropAllTriggers(db);
                dropAllViews(db);
                dropAllTables(db);
                onCreate(db);
                // Returning here skips every later block, because onCreate already produced the
                // version-25 schema.
                return;
            }
            if (oldV < 7) {
                assignHistoryGroups(db);
            }
            if (oldV < 8) {
                rebuildNewHistory(db);
            }
            if (oldV < 9){
                addAccountEmail(db);
            }
            if (oldV < 10){
                addMessageRemovedColumns(db);
            }
            if (oldV < 11){
                upgradeMessageTriggers(db);
            }
            if (oldV < 12){
                addAccountServerColumns(db);
            }
            if (oldV < 13){
                upgradeToVersion13(db);
            }
            if (oldV < 14){
                // For oldV below 14 this and the next block both run the same migration. Its
                // column additions are guarded by hasColumn, and its inserts skip rows that
                // already exist.
                migrateCallHistoryAndSessions(db);
            }
            if (oldV < 15){
                migrateCallHistory(db);
            }
            if (oldV < 16){
                rebuildHistoryViews(db);
            }
            if (oldV < 17){
                // For oldV below 17, each stored password first goes through
                // encryptAccountPasswords here and then, at step 20, through the decrypt and
                // re-encrypt loop in createTpAccount.
                encryptAccountPasswords(db);
            }
            if (oldV < 18){
                createCExtensionTable(db);
            }

            if (oldV < 19){
                refreshMessageTriggers(db);
            }

            if (oldV < 20){
                createTpAccount(db);
            }

            if (oldV < 21){
                createPbxTables(db);
            }

            if (oldV < 22) {
                addPbxContactName(db);
            }

            if (oldV < 23) {
                addPbxPhoneDisplayName(db);
            }

            if (oldV < 24) {
                createDndAndExtensionTables(db);
            }

            if (oldV < 25) {
                // This is the last step and matches version 25 in the constructor. It rebuilds
                // view_session with last_time_syn, name and domain.
                recreateSessionView(db);
            }
        }
    }

    /**
     * The DROP has no IF EXISTS, so a missing trigger throws. Every exception is swallowed,
     * whatever its cause.
     */
    static void dropTrigger(SQLiteDatabase db, String name) {
        try {
            db.execSQL("DROP TRIGGER " + name);
        } catch (Exception ex) {
        }
    }

    /**
     * A null or empty name is ignored. IF EXISTS makes dropping a missing view a no-op.
     */
    static void dropView(SQLiteDatabase db, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        db.execSQL("DROP VIEW IF EXISTS " + name);
    }

    static void dropAllTables(SQLiteDatabase db) {
        // sqlite_sequence is left out because SQLite does not allow that internal table to be
        // dropped. Every other table listed in sqlite_master is dropped.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
        if (c != null) {
            while (c.moveToNext()) {
                db.execSQL("DROP TABLE " + c.getString(0));
            }
        }
        if (c != null) c.close();
    }

    /**
     * Goes through dropTrigger, so a failure on one trigger does not stop the loop.
     */
    static void dropAllTriggers(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='trigger'", null);
        if (c != null) {
            while (c.moveToNext()) {
                dropTrigger(db, c.getString(0));
            }
        }
        if (c != null) c.close();
    }

    static void dropAllViews(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='view'", null);
        if (c != null) {
            while (c.moveToNext()) {
                // The names come from sqlite_master, so each view exists when it is dropped.
                db.execSQL("DROP VIEW " + c.getString(0));
            }
        }
        if (c != null) c.close();
    }

    static boolean hasTable(SQLiteDatabase db, String name){
        boolean ret = false;
        // The name is bound as a parameter, so the query returns a single count row. Any count
        // above 0 means the table exists.
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type=? AND name =?", new String[]{"table", name});
        int count = 0;
        while (c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();

        if (count>0) ret = true;

        return ret;
    }

    /**
     * The check is textual: it looks for the column name anywhere in the table's stored CREATE
     * statement. SQLite also adds a column's definition to that text on ALTER TABLE ADD, and LIKE
     * ignores ASCII case. Any occurrence of the text counts, including one inside a longer name or
     * a type. A missing table returns false without running the query.
     */
    static boolean hasColumn(SQLiteDatabase db, String tbl, String col) {
        boolean ret = false;

        if (hasTable(db, tbl)) {
            Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type=? AND name =? and sql like ?", new String[]{"table", tbl, "%" + col + "%"});
            int count = 0;
            while (c.moveToNext()) {
                count = c.getInt(0);
            }
            c.close();

            if (count > 0) ret = true;
        }

        return ret;
    }

    /**
     * The column is added only when hasColumn finds no match. An empty or null def means no
     * DEFAULT clause. For example, ("account", "removed", "INTEGER", "0") runs "ALTER TABLE
     * account ADD removed INTEGER DEFAULT 0".
     */
    static void addColumnIfMissing(SQLiteDatabase db, String tbl, String column, String dataType, String def){
        if (!hasColumn(db, tbl, column)){
            String alter = "ALTER TABLE " + tbl + " ADD " + column + " " + dataType;
            if (!TextUtils.isEmpty(def)) {
                alter += " DEFAULT " + def;
            }
            db.execSQL(alter);
        }
    }

    /**
     * Created in the constructor. The database file itself is opened lazily by the first
     * readDatabase or writeDatabase call.
     */
    private SchemaOpenHelper openHelper;
    /**
     * Shared with SchemaOpenHelper; it becomes true after the first readable open of this
     * instance.
     */
    private boolean databaseReady;
    /**
     * Tag used only by recreateSessionView when it logs a caught exception.
     */
    private String logTag = "DB Error";

    /**
     * Clears active on every row before a row with active>0 is inserted, so at most one tpaccount
     * row stays active.
     */
    protected final String insertActiveTpAccountTrigger = "create trigger insertActiveTPaccount before insert on tpaccount for each row " +
        "when new.active>0 begin update tpaccount set active=0; end;";

    /**
     * The when clause limits this to a 0-to-active transition, so updating the already active row
     * does not clear the others.
     */
    protected final String updateActiveTpAccountTrigger = "create trigger updateActiveTPaccount before update on tpaccount for each row " +
        "when new.active>0 AND old.active<=0 " +
        "begin " +
        "update tpaccount set active=0; " +
        "end;";

    /**
     * AND binds tighter than OR, so this means outgoing messages with SUCCESS status, or any
     * incoming message. ordinal() follows the declaration order of DeliveryStatus, so reordering
     * that enum changes which stored mStatus value counts as delivered.
     */
    String sentCondition = "(sendout=1 AND mStatus=" + ChatMessage.DeliveryStatus.SUCCESS.ordinal() +
        " OR sendout=0)";

    /**
     * The complement for outgoing messages: sent by this side with any status other than SUCCESS.
     */
    String unsentCondition = "(sendout=1 AND mStatus!=" + ChatMessage.DeliveryStatus.SUCCESS.ordinal() + ")";

    /**
     * old._id works only inside a trigger on session, where old is the session row.
     */
    String sessionMatchCondition = "session_id=old._id";

    /**
     * old.session_id works only inside a trigger on message, where old is the message row.
     */
    String remoteMatchCondition = "session_id=old.session_id";

    // id of the newest delivered or received message of the session
    String latestSessionMessageQuery = "(select max(_id) from message" +
        " where " + sessionMatchCondition + " AND " + sentCondition + ")";

    /**
     * Same subquery as above but keyed by the deleted message's session. messge_delete uses it to
     * spot the newest delivered or received message of that session.
     */
    String latestRemoteMessageQuery = "(select max(_id) from message" +
        " where " + remoteMatchCondition + " AND " + sentCondition + ")";

    /**
     * Fires when a session's removed flag goes from 0 or less to above 0. It hard-deletes that
     * session's older messages and all of its unsent outgoing ones, keeping only the newest
     * delivered or received message. It then marks everything left removed=1 and resets
     * unread_count to 0. Example: messages 5 and 7 received and 9 outgoing and unsent deletes 5
     * and 9 and keeps 7 marked removed.
     */
    String sessionUpdateDeleteTrigger = "create trigger session_update_delete before update on session" +
        " for each row when new.removed>0 " +
        "AND old.removed<=0 " +
        "begin " +
        "delete from message where " + sessionMatchCondition +
        " and (_id<" + latestSessionMessageQuery + " OR " + unsentCondition + "); " +
        "update message set removed=1 " +
        " where " + sessionMatchCondition + "; " +
        "update session set unread_count=0 " +
        " where _id=old._id; " +
        "end;";

    /**
     * Turns a delete of the newest delivered or received message of a session into a soft delete.
     * The row is kept with removed=1 and seen=0, and RAISE(IGNORE) skips the actual delete of that
     * row while the rest of the statement goes on.
     */
    String messageDeleteTrigger = "create trigger messge_delete before delete on message" +
        " for each row when old._id= " + latestRemoteMessageQuery + " begin " +
        "update message set removed" +
        "=1,seen=0 where _id = old._id; " +
        "select raise(ignore);" +
        "end;";

    /**
     * Used by onCreate only. Upgraded databases that lack it get no equivalent from the upgrade
     * steps.
     */
    String sessionDeleteTrigger = "create trigger session_delete before delete on session" +
        " for each row begin " +
        "delete from message where session_id=old._id; " +
        "end;";

    public PortDatabase(Context context) {
        // Reset per instance, so each new PortDatabase repeats the temp-directory setup on its
        // first read.
        databaseReady = false;
        openHelper = new SchemaOpenHelper(context);
    }

    void upgradeToVersion13(SQLiteDatabase db) {
    }

    /**
     * Runs the step 14 migration again for step 15.
     */
    void migrateCallHistory(SQLiteDatabase db) {
        migrateCallHistoryAndSessions(db);

    }

    void rebuildHistoryViews(SQLiteDatabase db) {

        // Guarded, so databases that already have account.removed are left as they are.
        addColumnIfMissing(db, "account", "removed", "INTEGER", "0");

        String statement = "drop VIEW view_history";
        PortApplication.getEngine().log("ChatSession","drop VIEW_HISTORY = " + statement);

        try {
            // Each statement is wrapped on its own, so a failing drop (for example a missing view)
            // is logged and the create is still tried.
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","drop VIEW error= " + ex.toString());
        }

        statement =
            "CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id INNER JOIN account ON account._id=session.account_id;";

        PortApplication.getEngine().log("ChatSession","CREATE VIEW_HISTORY = " + statement);

        try {
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","CREATE VIEW_HISTORY error= " + ex.toString());
        }


        try {
            db.execSQL("drop VIEW view_session");
        } catch (Exception ex) {

        }
        // This view_session has no last_time_syn, name or domain. recreateSessionView replaces it
        // at step 25.
        statement =
            "CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect," +
                "session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name" +
                " FROM session INNER JOIN remote ON session.remote_id=remote._id" +
                " INNER JOIN account ON account._id=session.account_id;";

        PortApplication.getEngine().log("VIEW_CHATSESSION","CREATE VIEW_CHATSESSION = " + statement);

        try {
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","CREATE VIEW_HISTORY error= " + ex.toString());
        }
    }

    void migrateCallHistoryAndSessions(SQLiteDatabase db) {

        // Both additions are guarded, so running this method a second time adds nothing.
        if (!hasColumn(db, "newhistory", "localid")) {
            db.execSQL("ALTER TABLE newhistory ADD COLUMN localid INTEGER");
        }

        if (!hasColumn(db, "newhistory", "sid")) {
            db.execSQL("ALTER TABLE newhistory ADD COLUMN sid INTEGER");
        }

        String statement;
        // Step 1: query local records to see if it's exist in account records.
        // If not, insert now.
        statement =
                "insert into account(name,domain,port) select DISTINCT " +
                        "substr(newhistory.localparty,1,instr(newhistory.localparty,'@')-1)," +
                        "substr(newhistory.localparty,instr(newhistory.localparty,'@')+1)" +
                        ",5060 from newhistory where " +
                        "newhistory.localparty not in (select account.name||'@'||account.domain from account)";

        PortApplication.getEngine().log("ChatSession","addLocalIfNotExistCallHistory = " + statement);

        try {
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","addLocalIfNotExistCallHistory error= " + ex.toString());
        }

        // Step 2: update newhistory's localId column.
        statement =
                "update newhistory set localid=(select account._id from account" +
                        " where newhistory.localparty = (account.name||'@'||account.domain))";

        PortApplication.getEngine().log("ChatSession","updateLocalExistCallHistory = " + statement);

        try {
            // Correlated update over every history row. A row whose localparty matches no account
            // gets a null localid.
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","updateLocalExistCallHistory error= " + ex.toString());
        }

        // Step 3: query local sessions to see if it's exist in account records.
        statement =
                "insert into account(name,domain,port) select DISTINCT " +
                        "substr(session.local_uri,1,instr(session.local_uri,'@')-1)," +
                        "substr(session.local_uri,instr(session.local_uri,'@')+1)" +
                        ",5060 from session where " +
                        "session.local_uri not in (select account.name||'@'||account.domain from account)";

        PortApplication.getEngine().log("ChatSession","addLocalIfNotExistChatSession = " + statement);

        try {
            // Same split as step 1, applied to session.local_uri, so every chat session's local
            // party also has an account row.
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","addLocalIfNotExistChatSession error= " + ex.toString());
        }

        // Step 4: update session's account id.
        statement =
                "update session set account_id= (select account._id from account" +
                        " where session.local_uri = account.name||'@'||account.domain)";

        PortApplication.getEngine().log("ChatSession","updateSessionLocalId = " + statement);

        try {
            // Every session is rewritten. A session with no matching account gets a null
            // account_id and so drops out of the views' inner joins.
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","updateSessionLocalId error= " + ex.toString());
        }


        // Step 5: add a session for every history entry that has none yet.
        statement =
                "insert into session(account_id,remote_id) " +
                        "select DISTINCT newhistory.localid,newhistory.remoteid from newhistory" +
                        " where newhistory.remoteid<>0 " +
                        "and not exists" +
                        " (select session._id from session" +
                        " where session.account_id=newhistory.localid" +
                        " and session.remote_id=newhistory.remoteid)";

        PortApplication.getEngine().log("ChatSession","addSessionIfNotExistCallHistory = " + statement);

        try {
            // Builds one session per distinct (localid, remoteid) pair with a nonzero remoteid
            // that has no session yet. For example, history rows (1,7), (1,7) and (1,8) with only
            // session (1,8) present insert a single session (1,7).
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","addSessionIfNotExistCallHistory error= " + ex.toString());
        }


        // Step 6: update history's session's ID.
        statement =
                "update newhistory set sid= (select _id from session" +
                        " where session.account_id = newhistory.localid" +
                        " and session.remote_id = newhistory.remoteid)";
        PortApplication.getEngine().log("ChatSession","updateHistorySessionId = " + statement);

        try {
            // Links each history row to the session created or found above. Rows with remoteid 0
            // or a null localid match none and get a null sid.
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","updateHistorySessionId error= " + ex.toString());
        }

        // Step 7: recreate the views.

        statement = "drop VIEW view_history";
        PortApplication.getEngine().log("ChatSession","drop VIEW_HISTORY = " + statement);

        try {
            // Views are recreated after the tables change so that they select the columns now
            // present, including sid.
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","drop VIEW error= " + ex.toString());
        }

        statement =
        "CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id INNER JOIN account ON account._id=session.account_id;";

        PortApplication.getEngine().log("ChatSession","CREATE VIEW_HISTORY = " + statement);

        try {
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","CREATE VIEW_HISTORY error= " + ex.toString());
        }

        statement = "drop VIEW view_session";


        try {
            db.execSQL(statement);
        } catch (Exception ex) {

        }

        statement =
                "CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect," +
                "session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name" +
                " FROM session INNER JOIN remote ON session.remote_id=remote._id" +
                " INNER JOIN account ON account._id=session.account_id;";

        PortApplication.getEngine().log("VIEW_CHATSESSION","CREATE VIEW_CHATSESSION = " + statement);

        try {
            db.execSQL(statement);
        } catch (Exception ex) {
            PortApplication.getEngine().log("ChatSession","CREATE VIEW_HISTORY error= " + ex.toString());
        }

    }

    private void upgradeToVersion2(SQLiteDatabase db) {

    }

    private void upgradeToVersion3(SQLiteDatabase db) {
    }

    private void upgradeToVersion4(SQLiteDatabase db) {
    }

    private void assignHistoryGroups(SQLiteDatabase db) {
        // The ALTER is unguarded and needs _group to be absent, so this step runs only for
        // databases from version 6.
        db.execSQL("ALTER TABLE newhistory ADD _group INTEGER ");

        String sql = "SELECT * FROM newhistory ORDER BY starttime DESC";
        Cursor cursor = db.rawQuery(sql, null);
        // Groups are numbered from 1 in descending start time, so group 1 holds the newest calls.
        int groupId = 1;
        CallRecord lastCall = null;
        CallRecord current = null;

        ContentValues values = new ContentValues(1);

        while (cursor.moveToNext()) {

            // The first (newest) row always opens group 1.
            if (lastCall == null) {
                lastCall = CallRecord.fromCursor(cursor);
                values.put("_group", groupId);
                db.update("newhistory", values, "_id=" +
                lastCall.getRecordId(), null);
            } else {
                current = CallRecord.fromCursor(cursor);
                // Each row is compared only with the row just before it. For rows A, B and C where
                // B is the same call as A and C is not the same as B, the groups are 1, 1 and 2.
                if (! current.isSameCall(lastCall)) {
                    ++groupId;
                }
                values.put("_group", groupId);
                db.update("newhistory",values,"_id="+current.getRecordId(),null);
                lastCall = current;
            }
        }
        cursor.close();

        // The DROP has no IF EXISTS and needs view_history to exist. The new view joins newhistory
        // to remote directly, the form used before sessions existed.
        db.execSQL("DROP VIEW view_history");
        // The historyView to present Call History Database.
        db.execSQL("CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN remote ON newhistory.remoteid=remote._id;");
    }

    /**
     * INSERT ... SELECT copies by column name, so the old table must have these 14 columns, in
     * any order.
     */
    void rebuildNewHistory(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE newhistory RENAME TO temp_newhistory");

        // Recreating with the same column set and copying _id keeps every history id, so anything
        // holding those ids keeps matching after the swap.
        db.execSQL("CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,mediatype INTEGER,starttime INTEGER,endTime INTEGER,hasrecords INTEGER,_group INTEGER,incalltime INTEGER,localparty TEXT,remoteid INTEGER DEFAULT 0,displayname TEXT,callid INTEGER,callout INTEGER,seen INTEGER,connected INTEGER);");
        db.execSQL("INSERT INTO newhistory (_id,mediatype,starttime,endTime,hasrecords,_group,incalltime,localparty,remoteid,displayname,callid,callout,seen,connected) SELECT _id,mediatype,starttime,endTime,hasrecords,_group,incalltime,localparty,remoteid,displayname,callid,callout,seen,connected FROM  temp_newhistory");

        // Dropping the renamed copy last means the data is removed only after the INSERT ...
        // SELECT has finished.
        db.execSQL("DROP TABLE temp_newhistory");
    }

    /**
     * Unguarded ALTERs: a column that already exists makes the statement throw, and the exception
     * leaves onUpgrade, aborting the upgrade.
     */
    void addAccountEmail(SQLiteDatabase db){
        db.execSQL("ALTER TABLE account ADD COLUMN emailaddr TEXT");
        db.execSQL("ALTER TABLE account ADD COLUMN emailpwd TEXT");
    }

    /**
     * Adds the soft-delete column to both message and session, which session_update_delete and
     * messge_delete rely on.
     */
    void addMessageRemovedColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE message ADD COLUMN messagelen INTEGER");
        db.execSQL("ALTER TABLE message ADD COLUMN removed INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE session ADD COLUMN removed INTEGER DEFAULT 0");
    }

    public SQLiteDatabase readDatabase() {
        return openHelper.getReadableDatabase();
    }

    public SQLiteDatabase writeDatabase() {
        return openHelper.getWritableDatabase();
    }

    void upgradeMessageTriggers(SQLiteDatabase db){
        db.execSQL("ALTER TABLE message ADD COLUMN messagetype TEXT");
        // view_session is dropped before the triggers change and is recreated at the end of this
        // method.
        try{db.execSQL("drop VIEW view_session");}catch(Exception ex){}

        dropTrigger(db, "insert_message");


        db.execSQL("create trigger insert_message after insert on message for each row begin "
                + "update session set status=new.description, last_time_connect= new.messagetime where _id=new.session_id; "
                + "end;");

        dropTrigger(db,"session_update_delete");
        db.execSQL(sessionUpdateDeleteTrigger);

        dropTrigger(db,"messge_delete");
        db.execSQL(messageDeleteTrigger);

        // This version joins only remote, not account. rebuildHistoryViews at step 16 puts the
        // account join back.
        db.execSQL("CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect," +
                "session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name" +
                " FROM session INNER JOIN remote ON session.remote_id=remote._id;");
    }

    void addAccountServerColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE account ADD COLUMN serverip TEXT");
        db.execSQL("ALTER TABLE account ADD COLUMN protocols TEXT");
    }

    void encryptAccountPasswords(SQLiteDatabase db){
        // Reads every account row with all its columns, because Account.fromCursor builds the
        // whole object before the password is taken from it.
        Cursor c = db.rawQuery("SELECT * FROM account WHERE 1=1", null);
        if (c != null) {
            while (c.moveToNext()) {
                Account account = Account.fromCursor(c, true);
                String pwd = account.getPassword();
                // Empty or null passwords are not passed to the cipher and are written back
                // unchanged.
                if (!TextUtils.isEmpty(pwd)) {
                    pwd = KeyStoreCipher.getInstance().encryptString(pwd);
                }

                // Values are bound as arguments, so the password text is never spliced into the
                // SQL string.
                db.execSQL("update account set pwd=? where _id=?", new Object[]{pwd, account.getId()});
            }
            c.close();
        }
    }

    void createCExtensionTable(SQLiteDatabase db){
        // Guarded, so databases that already have cextension keep it and its rows.
        if (!PortDatabase.hasTable(db, "cextension")) {
            db.execSQL("CREATE TABLE cextension (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactType INTEGER,contactId INTEGER DEFAULT 0,extensionSubType INTEGER,extensionSubId INTEGER DEFAULT 0,content TEXT,removed INTEGER DEFAULT 0);");

        }

    }

    /**
     * Dropping and recreating puts the current text of sessionUpdateDeleteTrigger and
     * messageDeleteTrigger into the schema, replacing whatever definitions the database held
     * before. The log calls record that text.
     */
    void refreshMessageTriggers(SQLiteDatabase db) {

        PortApplication.getEngine().log("updateVer18t19 ", "session_update_delete = " + sessionUpdateDeleteTrigger);
        PortApplication.getEngine().log("updateVer18t19 ", "messgeDelete = " + messageDeleteTrigger);
        dropTrigger(db,"session_update_delete");
        db.execSQL(sessionUpdateDeleteTrigger);

        dropTrigger(db,"messge_delete");
        db.execSQL(messageDeleteTrigger);
    }

    void createTpAccount(SQLiteDatabase db) {

        PortApplication.getEngine().log("updateVer19t20 ", "update aes ");

        // IF NOT EXISTS keeps an existing tpaccount table, and the two triggers are then replaced.
        db.execSQL("CREATE TABLE IF NOT EXISTS tpaccount (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,userpwd TEXT,userdomain TEXT,active INTEGER,retain1 INTEGER,retain2 INTEGER DEFAULT 0,retain3 TEXT,retain4 TEXT );");


        // for activeaccount field. Only one line can set to 1.
        // the other lines will be set to 0 automatically.
        dropTrigger(db, "insertActiveTPaccount");
        db.execSQL(insertActiveTpAccountTrigger);

        dropTrigger(db, "updateActiveTPaccount");
        db.execSQL(updateActiveTpAccountTrigger);

        // Every account's password is rewritten: the value goes through AesDecryptor.decrypt, and
        // the result through KeyStoreCipher's encryptString.
        Cursor c = db.rawQuery("SELECT pwd,_id FROM account WHERE 1=1", null);
        if (c != null) {

            while (c.moveToNext()) {

                // Indices are looked up by name on each row. The projection is pwd,_id, so they
                // resolve to the same positions every time.
                int keyColumn = CursorUtils.columnIndex(c, "pwd");
                int idColumn = CursorUtils.columnIndex(c, "_id");

                String pwd = null;

                pwd = c.getString(keyColumn);
                int id = c.getInt(idColumn);

                if (!TextUtils.isEmpty(pwd)) {

                    // re-encrypt the AES-stored password with the key store cipher
                    pwd = AesDecryptor.decrypt(pwd);

                    pwd = KeyStoreCipher.getInstance().encryptString(pwd);
                }

                // Empty or null passwords skip both cipher calls and are written back as read.
                db.execSQL("update account set pwd=? where _id=?", new Object[]{pwd, id});
            }
            c.close();

        }

    }

    /**
     * Any exception ends the block silently. Tables created before the failing statement remain,
     * and later statements are skipped.
     */
    void createPbxTables(SQLiteDatabase db) {
        try {
            PortApplication.getEngine().log("updateVer20t21 ",
                "CREATE TABLE IF NOT EXISTS pbxgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT,groupid TEXT,groupname TEXT,groupJcontent TEXT,accid INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS pbxgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT,groupid TEXT,groupname TEXT,groupJcontent TEXT,accid INTEGER);");

            PortApplication.getEngine().log("updateVer20t21 ",
                "CREATE TABLE IF NOT EXISTS pbxcontact (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT,contactgroupid TEXT,contactname TEXT,contactJcontent TEXT,accid INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS pbxcontact (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT,contactgroupid TEXT,contactname TEXT,contactJcontent TEXT,accid INTEGER);");

            PortApplication.getEngine().log("updateVer20t21 ",
                "CREATE TABLE IF NOT EXISTS pbxphone (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonepbxid TEXT,phonecontactid TEXT,phonetype INTEGER,phonetypename TEXT,phonenumber TEXT,accid INTEGER,displayname TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS pbxphone (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonepbxid TEXT,phonecontactid TEXT,phonetype INTEGER,phonetypename TEXT,phonenumber TEXT,accid INTEGER,displayname TEXT);");

            // The DROP has no IF EXISTS. If view_session is missing it throws, the catch skips the
            // CREATE, and recreateSessionView at step 25 builds the view again.
            db.execSQL("drop VIEW view_session");
            db.execSQL("CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,last_time_syn,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name,name,domain FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;");


        } catch (Exception e) {

        }


    }
    /**
     * A pbxcontact table created by step 21 already has contactname, so this ALTER throws and the
     * catch ignores it. Only older pbxcontact tables gain the column.
     */
    void addPbxContactName(SQLiteDatabase db) {
        try {

            db.execSQL("ALTER TABLE pbxcontact ADD COLUMN contactname TEXT");


        } catch (Exception e) {

        }


    }


    void addPbxPhoneDisplayName(SQLiteDatabase db) {
        try {

            // An empty default means the column is added with no DEFAULT clause. Tables from step
            // 21 already contain displayname, so hasColumn skips the ALTER.
            addColumnIfMissing(db, "pbxphone", "displayname", "TEXT", "");


        } catch (Exception e) {

        }

    }


    /**
     * Both creates use IF NOT EXISTS, so tables that onCreate or an earlier run already made are
     * left as they are.
     */
    void createDndAndExtensionTables(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS dndrule (_id INTEGER PRIMARY KEY AUTOINCREMENT,accountid INTEGER,rulename TEXT NOT NULL,starttime INTEGER,endtime INTEGER,rulepriority INTEGER DEFAULT 0,ruleenable INTEGER DEFAULT 1,repeat TEXT );");

            db.execSQL("CREATE TABLE IF NOT EXISTS pbxExtension (_id INTEGER PRIMARY KEY AUTOINCREMENT,extensionId TEXT,stub TEXT,extname TEXT,domain TEXT,extnumber TEXT,extJContent TEXT,accid INTEGER,modifytime INTEGER,version INTEGER,UNIQUE(domain,extensionId));");

        } catch (Exception e) {

        }


    }

    /**
     * Builds the final view_session form with last_time_syn from session and name and domain from
     * account, after adding any missing columns it needs.
     */
    void recreateSessionView(SQLiteDatabase db) {
        final String viewName = "view_session";
        final String lastSyn = "last_time_syn";

        try {

            // The view is dropped before the columns are added, and the drop is a no-op when the
            // view is missing.
            dropView(db, viewName);

            // Both additions are guarded and use no DEFAULT, so existing rows get null in the new
            // columns.
            addColumnIfMissing(db, "session", lastSyn, "TEXT", "");
            addColumnIfMissing(db, "message", "plainContent", "TEXT", "");

            db.execSQL("CREATE VIEW "+viewName+" AS SELECT session._id,account_id,local_uri,remote_id,"
                + "last_time_syn,status,last_time_connect,session.removed,unread_count,"
                + "rcontact_id,rcontact_type,remote_uri,remote_display_name,name,domain"
                + " FROM session INNER JOIN remote ON session.remote_id=remote._id"
                + " INNER JOIN account ON account._id=session.account_id;");

        } catch (Exception ex) {
            // A failure is logged under the "DB Error" tag and not rethrown, so the upgrade still
            // completes without a usable view_session.
            PortApplication.getEngine().log(logTag, ex.toString());
        }


    }

}
