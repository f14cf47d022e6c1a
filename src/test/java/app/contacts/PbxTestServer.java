package app.contacts;

import android.content.Context;

import com.ellazo.database.EllazoProvider;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import keystore.AndroidKeyStoreStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import pbxstub.PbxServer;

/**
 * Starts the PBX stand-in once (free HTTPS port, presence on 8885) from its seed plus 150 empty
 * contact groups (so group lists take two pages), trusts its certificate through the app's
 * trust-store setting, and adds a seed extension as the default account.
 */
public class PbxTestServer {

    /**
     * Static, so one server serves every test class run in the same JVM.
     */
    static PbxServer server;

    public static PbxServer start() throws Exception {
        // A new server is built only when there is none yet or the PbxServer.RUNNING property no
        // longer holds this instance.
        if (server == null || System.getProperties().get(PbxServer.RUNNING) != server) {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/pbxstub/seed.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < 150; i++) {
                seed.getJSONArray("contact_groups").put(new JSONObject().put("id", "x" + i).put("name", "Group " + i)
                        .put("description", "").put("members", new JSONArray()));
            }
            File seedFile = new File("target/pbx-test-seed.json");
            Files.write(seedFile.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
            // Set before PbxServer.start, so the server can find the extended seed file.
            System.setProperty("pbxstub.seed", seedFile.getPath());
            // Port 0 lets the system pick a free port, which getPort reads back for the app's API
            // port property.
            server = PbxServer.start(0);
            System.setProperty("pbx.apiPort", "" + server.getPort());
            System.setProperty("pbx.trustStore", "target/pbx-stub.p12");
            System.setProperty("pbx.trustStorePassword", "changeit");
        }
        // Resetting the version on every call keeps a 12.7 set by one test from carrying into the
        // next.
        server.setApiVersion("16.1");
        return server;
    }

    public static Account addAccount(Context context, String extension, String password) {
        AndroidKeyStoreStandIn.install();
        // Registered on each call because Robolectric sets up a new application for each test.
        Robolectric.setupContentProvider(EllazoProvider.class, "ng.stn.app.enterprise.data");
        Account account = new Account();
        account.setUserName(extension);
        account.setPassword(password);
        account.setDomain("127.0.0.1");
        account.setVoicemail("999");
        account.setDefault(true);
        AccountManager.addAccount(context, account);
        // Clears the token state of any earlier account before the test signs in with this one.
        TokenManager.getInstance(context).reset();
        TokenManager.getInstance(context);
        return account;
    }

    /** Waits up to 10 s for the condition. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks up to 200 times, 50 ms apart, about 10 s in all; the final call decides the
        // result, so a condition met at the last moment still counts.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        return condition.call();
    }
}
