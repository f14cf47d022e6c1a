package app.contacts;

import static app.contacts.PbxTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;

import java.io.File;

import okhttp3.Headers;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pbxstub.PbxServer;

/** Offline messages from the PBX stand-in, v16 (MessageSync) and v12 (OfflineMessageSync). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PortApplication.class)
public class MessageSyncTest {
    Context context;
    PbxServer server;
    Account account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = PbxTestServer.start();
    }

    /**
     * The version is set before the token refresh, so sign-in sees the version this test wants.
     */
    void signIn(String apiVersion) throws Exception {
        server.setApiVersion(apiVersion);
        account = PbxTestServer.addAccount(context, "101", "secret101");
        assertTrue(TokenManager.getInstance(context).refreshAccessToken());
    }

    /**
     * Returns -1 when no session with the peer exists, so a test can tell no session from a
     * session with zero matches; where is pasted into the selection, and "1" counts every message.
     */
    int count(String peer, String where) {
        ChatSession session = ContactDao.findSessionByRemoteUri(context, account.getId(), peer + "@127.0.0.1");
        if (session == null) {
            return -1;
        }
        Cursor c = context.getContentResolver().query(PortDatabase.MessageColumns.contentUri, null,
                "session_id=? AND " + where, new String[]{"" + session.getId()}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void v16SessionsAndTheirMessagesAreStored() throws Exception {
        signIn("16.1");
        MessageSync.getInstance().requestSessions(null, 20, 0, null);
        // 102 must end up with three stored messages and 103 with one.
        assertTrue(await(() -> count("102", "1") == 3 && count("103", "1") == 1));
        // 101's own message, sent from elsewhere, was sent
        assertEquals(1, count("102", "sendout=1 AND mStatus=" + ChatMessage.DeliveryStatus.SUCCESS.ordinal()));
        // 103's picture is fetched by its id
        assertTrue(await(() -> count("103", "content LIKE '%filePath%'") == 1));
        // a second run stores nothing twice
        MessageSync.getInstance().requestSessions(null, 20, 0, null);
        // There is no event to poll for when nothing should change, so the test waits a fixed
        // second and then checks that the count is still 3.
        Thread.sleep(1000);
        assertEquals(3, count("102", "1"));
        // a download with no listener leaves the HTTP worker running for the next one's answer
        File file = new File(context.getCacheDir(), "avatar101");
        // Both downloads below share this one RequestContext.
        HttpClient.RequestContext download = new HttpClient.RequestContext(PbxApi.ApiAction.FILE_DOWNLOAD);
        // This download passes no listener, so its answer reaches no caller.
        HttpClient.getInstance().download(download, PbxApi.buildFileDownloadUrl("avatar101"), file.getPath(), null);
        PbxApiTest.Answer answer = new PbxApiTest.Answer();
        // This second download must still get its answer, whose body is the target file path.
        HttpClient.getInstance().download(download, PbxApi.buildFileDownloadUrl("avatar101"), file.getPath(), answer);
        assertEquals(file.getPath(), answer.await().body);
    }

    @Test
    public void v12UnreadMessagesAreStoredAndReportedRead() throws Exception {
        signIn("12.7");
        OfflineMessageSync.getInstance().requestSessions("unread", 0, 0, null);
        assertTrue(await(() -> count("102", "1") == 2 && count("103", "1") == 1));
        // Only one of 102's two messages is marked with seen above zero.
        assertEquals(1, count("102", "seen>0"));
        assertTrue(await(() -> count("103", "content LIKE '%filePath%'") == 1));
        // the read report goes out after the messages are stored
        assertTrue(await(() -> HttpClient.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0));
        // the server has them as read now: no extension with unread messages is left
        final String[] body = new String[1];
        // Asks for unread messages again and keeps the raw response body, which the next lines
        // poll for.
        OfflineMessageSync.getInstance().requestSessions("unread", 0, 0, new HttpClient.ResponseListener() {
            public void onSuccess(HttpClient.RequestContext c, Request r, int code, Headers h, String b) {
                body[0] = b;
            }

            public void onFailure(HttpClient.RequestContext c, Request r, String error) {
            }

            public void onProgress(HttpClient.RequestContext c, String url, long done, long total) {
            }
        });
        assertTrue(await(() -> body[0] != null));
        // The body doubles as the assertion message, so a failure shows what the server sent.
        assertTrue(body[0], body[0].contains("\"count\":0"));
    }

    @Test
    public void v12ReplyAfterSignOutIsDropped() throws Exception {
        signIn("12.7");
        // Deleting the account before the reply is handled leaves no signed-in account.
        AccountManager.deleteAccount(context, account);
        Request request = new Request.Builder()
                .url("https://127.0.0.1/api/comm_message/list?sender_extension=102&receiver_extension=101").build();
        // Feeds a canned reply straight into onSuccess instead of making a request, so the reply
        // is handled after the sign-out. The URL names sender 102 and receiver 101.
        OfflineMessageSync.getInstance().onSuccess(new HttpClient.RequestContext(PbxApi.ApiAction.OFFLINE_LIST_LATEST),
                request, 200, Headers.of(), "{\"count\":1,\"messages\":[{\"id\":\"1\",\"sender\":\"102\",\"receiver\":\"101\","
                        + "\"created_at\":\"2026-12-01T09:00:00.000Z\",\"mime_type\":\"text/plain\",\"content\":\"hi\",\"status\":\"unread\"}]}");
        // nothing is filed: no account is signed in to own it
        assertEquals(-1, count("102", "1"));
    }
}
