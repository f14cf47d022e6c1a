/*
 * Tests sign-in, token refusal and renewal, balance fetching, directory sync and extension sync
 * against the server started by PbxTestServer. Answer is the listener all of them share: the first
 * success, failure or status change releases its latch, and await blocks for up to 20 s. setUp
 * clears the static BillingRequest.balance, which fetches write in the background, so a value left
 * by an earlier test is not read as this one's. syncDirectory and loadExtensions run the same
 * checks for a given API version and assert which class ProviderRegistry picked.
 */
package app.contacts;

import static app.contacts.PbxTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import pbxstub.PbxServer;

import contacts.ContactGroup;

@RunWith(RobolectricTestRunner.class)
@Config(application = PortApplication.class)
public class PbxApiTest {

    Context context;
    PbxServer server;

    /** Records the answer of one request. */
    static class Answer implements HttpClient.ResponseListener, StatusListener {
        /**
         * The latch counts one, so only the first callback releases await; later callbacks still
         * overwrite the recorded fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String body, error;
        RefreshState state;

        public void onSuccess(HttpClient.RequestContext c, Request r, int code, Headers h, String body) {
            this.body = body;
            done.countDown();
        }

        public void onFailure(HttpClient.RequestContext c, Request r, String error) {
            this.error = error;
            done.countDown();
        }

        /**
         * Progress does not count down, so progress events never end await early.
         */
        public void onProgress(HttpClient.RequestContext c, String url, long done, long total) {
        }

        public void onStatusChanged(PbxApi.ApiAction action, RefreshState state) {
            this.state = state;
            done.countDown();
        }

        /**
         * Fails the test after 20 s with no callback instead of hanging, and returns itself so
         * calls chain, as in answer.await().state.
         */
        Answer await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = PbxTestServer.start();
        // The static balance outlives a test, so it is cleared before each one.
        BillingRequest.balance = null;
    }

    @Test
    public void signInReadsTokenVoicemailApiVersionAndBalance() throws Exception {
        PbxTestServer.addAccount(context, "101", "secret101");
        TokenManager tokens = TokenManager.getInstance(context);
        assertTrue(tokens.refreshAccessToken());
        assertEquals("16.1", tokens.getApiVersion());
        // The voicemail code 999 that addAccount sets locally is replaced by *97 from sign-in.
        assertEquals("*97", AccountManager.getDefaultAccount(context).getVoicemail());
        // The balance is stored in the background after sign-in, so it is polled for.
        assertTrue(await(() -> "12.50".equals(BillingRequest.balance)));
    }

    /**
     * Returns the stored formatted balance when the fetch succeeded, or the error text the
     * listener got when it failed.
     */
    String fetchBalance() throws Exception {
        Answer answer = new Answer();
        new BalanceFetcher().fetch(answer, context, null);
        answer.await();
        // a fetch left running by an earlier test (the login's) or by the sign-in stores its raw
        // value before the formatted one, on the HTTP worker after its call has ended
        String[] balance = new String[1];
        // Waits until no HTTP call is running and the stored value is absent or looks like digits,
        // a dot and two digits, such as "12.50"; a value failing that pattern is the raw one
        // written first.
        await(() -> {
            String stored = BillingRequest.balance;
            if (HttpClient.getInstance().getOkHttpClient().dispatcher().runningCallsCount() != 0
                    || (stored != null && !stored.matches("\\d+\\.\\d\\d"))) {
                return false;
            }
            balance[0] = stored;
            return true;
        });
        return answer.error == null ? balance[0] : answer.error;
    }

    @Test
    public void refusedAndExpiredTokens() throws Exception {
        PbxTestServer.addAccount(context, "101", "secret101");
        assertEquals("12.50", fetchBalance());
        // signed out, then refused: the last account's token is not sent again
        PbxTestServer.addAccount(context, "101", "wrong");
        // "error url" is the failure text the listener receives when the token is refused.
        assertEquals("error url", fetchBalance());
        PbxTestServer.addAccount(context, "101", "secret101");
        assertEquals("12.50", fetchBalance());
        // a token the server dropped is refused; once its own expiry passes the app signs in again
        server.expireTokens();
        assertEquals("error url", fetchBalance());
        TokenManager.getInstance(context).clearExpiry();
        assertEquals("12.50", fetchBalance());
    }

    @Test
    public void signsInAgainAfterSignOut() throws Exception {
        PbxTestServer.addAccount(context, "101", "secret101");
        assertEquals("12.50", fetchBalance());
        // After resetSessions the next fetch still returns the balance, so it must sign in again
        // by itself.
        PbxApi.resetSessions(context);
        assertEquals("12.50", fetchBalance());
    }

    /**
     * Runs a full directory refresh for the version and returns how many groups were stored; g1
     * must hold two contacts in both versions. The listener is set before onRefresh so the
     * REFRESH_SUCCESS status is caught.
     */
    int syncDirectory(String apiVersion, Class<?> expected) throws Exception {
        server.setApiVersion(apiVersion);
        Account account = PbxTestServer.addAccount(context, "101", "secret101");
        assertTrue(TokenManager.getInstance(context).refreshAccessToken());
        PbxSyncBase sync = ProviderRegistry.createStatusSource();
        assertEquals(expected, sync.getClass());
        Answer answer = new Answer();
        sync.listener = answer;
        sync.onRefresh(context, null);
        assertEquals(StatusListener.RefreshState.REFRESH_SUCCESS, answer.await().state);
        sync.cancelRefresh();
        HashMap<String, ContactGroup> groups = ContactDao.loadGroupsWithContacts(context, account.getId());
        assertEquals(2, groups.get("g1").getSize());
        return groups.size();
    }

    @Test
    public void directorySyncKeepsEveryGroupPage() throws Exception {
        // 152 groups come in two pages; v16 puts the contact no group claims under "#"; an interval of
        // 40000 minutes is over 2^31 ms
        contacts.AppPreferences.getInstance().putInt(context, "lfkerhgm", 40000);
        // 153 is the 152 server groups plus "#"; v12 adds no "#", so it stores 152.
        assertEquals(153, syncDirectory("16.1", ContactSyncManager.class));
        assertEquals(152, syncDirectory("12.7", PbxContactSync.class));
    }

    void loadExtensions(String apiVersion, Class<?> expected) throws Exception {
        server.setApiVersion(apiVersion);
        PbxTestServer.addAccount(context, "101", "secret101");
        assertTrue(TokenManager.getInstance(context).refreshAccessToken());
        BaseExtensionSync sync = ProviderRegistry.getExtensionSync();
        assertEquals(expected, sync.getClass());
        Answer first = new Answer();
        sync.listener = first;
        sync.refreshExtensions(context, "");
        assertEquals(StatusListener.RefreshState.REFRESH_SUCCESS, first.await().state);
        // The first refresh must store three extensions for the account's domain.
        assertEquals(3, ContactDao.countExtensionsByDomain(context, "127.0.0.1", ""));
        // every row is stored: no further page is asked for
        Answer next = new Answer();
        sync.listener = next;
        sync.refreshExtensions(context, "");
        assertEquals(StatusListener.RefreshState.REFRESH_SUCCESS, next.await().state);
        // a number looked up alone is stored again
        ContactDao.deleteExtension(context, "102", "127.0.0.1");
        sync.searchByNumber("102", "127.0.0.1");
        // searchByNumber stores its result in the background, so the row is polled for.
        assertTrue(await(() -> ContactDao.findExtensionByNumber(context, "102", "127.0.0.1") != null));
    }

    @Test
    public void extensionListLoadsPageByPageAndMatchesByNumber() throws Exception {
        // Under 16.1 the extension sync must be a SyncLock.
        loadExtensions("16.1", SyncLock.class);
        // a v16 refresh fetches only the rows after the stored ones and keeps the stored ones
        ContactDao.deleteExtension(context, "103", "127.0.0.1");
        Answer tail = new Answer();
        ProviderRegistry.getExtensionSync().listener = tail;
        ProviderRegistry.getExtensionSync().refreshExtensions(context, "");
        assertEquals(StatusListener.RefreshState.REFRESH_SUCCESS, tail.await().state);
        assertEquals(3, ContactDao.countExtensionsByDomain(context, "127.0.0.1", ""));
        // Runs the same checks for 12.7, which must pick PbxExtensionSync.
        loadExtensions("12.7", PbxExtensionSync.class);
    }
}
