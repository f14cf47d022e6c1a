/*
 * Checks the account database through AccountManager and the content provider under Robolectric.
 * One test checks that a stored password differs from what was given yet reads back intact. The
 * other two check that a database left at an older schema version is either migrated or discarded
 * when next opened. storedPassword reads the raw pwd column past AccountManager, so assertions can
 * compare what sits on disk with what an Account returns. oldDatabase writes the provider's
 * database file with a chosen version, and each test closes it before any provider access, so the
 * next query goes through the upgrade.
 */
package com.ellazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PortDatabaseTest {

    Context context;

    @Before
    public void setUp() {
        // Installed first in every test, ahead of any account write whose password the tests
        // expect to find stored encrypted.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    String storedPassword(int id) {
        // Queries the provider directly for one row's pwd column, so the value is what is on disk
        // rather than what AccountManager returns. It expects the row to exist, since the result
        // of moveToFirst is not checked.
        Cursor c = context.getContentResolver().query(PortDatabase.AccountColumns.contentUri, new String[]{"pwd"}, "_id=" + id, null, null);
        c.moveToFirst();
        String pwd = c.getString(0);
        c.close();
        return pwd;
    }

    @Test
    public void accountPasswordIsEncryptedAtRest() {
        Account account = new Account();
        account.setUserName("101");
        // A domain with a port suffix: after loading, the account reads back as domain pbx.test
        // with port 5080.
        account.setDomain("pbx.test:5080");
        account.setPassword("secret");
        account.setDefault(true);
        AccountManager.addAccount(context, account);

        // The raw column must differ from the plain password, while the Account loaded below must
        // give it back unchanged.
        assertNotEquals("secret", storedPassword(account.getId()));
        Account loaded = AccountManager.getDefaultAccount(context);
        assertEquals("secret", loaded.getPassword());
        assertEquals(5080, loaded.getPort());
        assertEquals("pbx.test", loaded.getDomain());

        // A second account also marked default takes over the default from the first.
        // getDefaultAccount then returns 102, while 101 is still found by name and by the domain
        // without its port.
        Account second = new Account();
        second.setUserName("102");
        second.setDomain("pbx.test");
        second.setDefault(true);
        AccountManager.addAccount(context, second);
        assertEquals("102", AccountManager.getDefaultAccount(context).getUserName());
        assertEquals("101", AccountManager.findAccount(context, "101", "pbx.test").getUserName());
    }

    SQLiteDatabase oldDatabase(int version) {
        // Creates the file under the name PortSip.db at the app's database path. Stamping it with
        // an old version makes the provider's helper see an upgrade the next time it opens.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("PortSip.db"), null);
        db.setVersion(version);
        return db;
    }

    @Test
    public void upgradeFromVersion16EncryptsPasswordsAndAddsPlainContent() {
        SQLiteDatabase db = oldDatabase(16);
        // Builds the version 16 account, session, remote and message tables by hand, with the
        // password held as plain text in pwd and no plainContent column in message.
        db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,disname TEXT,pwd TEXT,realm TEXT,transport INTEGER,port INTEGER,author TEXT,domain TEXT,defaul INTEGER,rememberme INTEGER,enablelog INTEGER,enablestun INTEGER,stunserver TEXT,stunport INTEGER,fowardmode INTEGER DEFAULT 0,fowardtime INTEGER DEFAULT 20,distrubmode INTEGER DEFAULT 0,fowardto TEXT,voicemail TEXT,mailcount INTEGER DEFAULT 0,avatar BLOB,last_time_signin INTEGER,presence INTEGER DEFAULT 5,presence_status TEXT, emailaddr TEXT, emailpwd TEXT,removed INTEGER DEFAULT 0,protocols TEXT, serverip TEXT);");
        db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,local_uri TEXT,remote_id INTEGER,removed INTEGER DEFAULT 0,status TEXT,last_time_connect INTEGER,unread_count INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE remote (_id INTEGER PRIMARY KEY AUTOINCREMENT,rcontact_id INTEGER DEFAULT 0,rcontact_type INTEGER DEFAULT 0,remote_uri TEXT,remote_display_name TEXT);");
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT,messagetime INTEGER,messagelen INTEGER,removed INTEGER DEFAULT 0,session_id INTEGER,sendout INTEGER,Displayname TEXT,seen INTEGER,mStatus INTEGER,mime TEXT,description TEXT,content BLOB,messgeid TEXT,messagetype TEXT);");
        db.execSQL("INSERT INTO account (name,pwd,domain,defaul) VALUES ('101','secret','pbx.test',1)");
        // Closing here lets the provider open the file itself on the next query and run its
        // upgrade from version 16.
        db.close();

        Account account = AccountManager.getDefaultAccount(context);
        assertEquals("secret", account.getPassword());
        // After the upgrade the password still reads back as secret through Account, but the raw
        // column no longer holds it.
        assertNotEquals("secret", storedPassword(account.getId()));
        // A projection naming plainContent is expected to give a cursor once the upgrade has added
        // that column to message.
        Cursor c = context.getContentResolver().query(PortDatabase.MessageColumns.contentUri, new String[]{"plainContent"}, null, null, null);
        assertNotNull(c);
        c.close();
    }

    @Test
    public void upgradeFromVersion5StartsAfresh() {
        SQLiteDatabase db = oldDatabase(5);
        db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,pwd TEXT,domain TEXT,defaul INTEGER);");
        db.execSQL("INSERT INTO account (name,pwd,domain,defaul) VALUES ('101','secret','pbx.test',1)");
        db.close();

        // From version 5 nothing is carried over: the inserted default account is gone and the
        // history table reads as empty.
        assertNull(AccountManager.getDefaultAccount(context));
        Cursor c = context.getContentResolver().query(PortDatabase.HistoryColumns.contentUri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
