package app.contacts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.http.ApiClient;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * The app's one HTTP client. Its body is ApiClient; this class names it as its callers do and
 * holds the request tag and the listener that every request carries.
 */
public class HttpClient extends ApiClient {

    private HttpClient() {
    }

    /**
     * The system's trust plus the certificates of the PKCS12 store named by the system property
     * "pbx.trustStore" (password "pbx.trustStorePassword"); the system's alone when none is named.
     * Tests and the start name the PBX stand-in's store there.
     */
    public static X509TrustManager addTrustStore(X509TrustManager system) throws GeneralSecurityException, IOException {
        String path = System.getProperty("pbx.trustStore");
        if (path == null) {
            return system;
        }
        KeyStore extra = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            extra.load(in, System.getProperty("pbx.trustStorePassword", "").toCharArray());
        }
        KeyStore all = KeyStore.getInstance("PKCS12");
        all.load(null, null);
        int i = 0;
        for (X509Certificate cert : system.getAcceptedIssuers()) {
            all.setCertificateEntry("ca" + i++, cert);
        }
        for (String alias : Collections.list(extra.aliases())) {
            all.setCertificateEntry("pbx" + i++, extra.getCertificate(alias));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(all);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * Tag of one request: the action that tells the listener which request answered, and the
     * values the sender kept for the answer.
     */
    public static class RequestContext {
        private final PbxApi.ApiAction action;
        private final HashMap<String, Object> params;
        private boolean handled = false;

        public RequestContext(PbxApi.ApiAction action) {
            this(action, new HashMap<String, Object>());
        }

        public RequestContext(PbxApi.ApiAction action, HashMap<String, Object> params) {
            this.action = action;
            this.params = params;
        }

        public PbxApi.ApiAction getAction() {
            return action;
        }

        public HashMap<String, Object> getParams() {
            return params;
        }

        public String getSessionId() {
            return (String) params.get("session_id");
        }

        public Long getMessageId() {
            return (Long) params.get("message_id");
        }

        public String getFileId() {
            return (String) params.get("file_id");
        }

        public void markHandled() {
            handled = true;
        }
    }

    /**
     * Answer of an asynchronous request, called on the client's worker thread.
     */
    public interface ResponseListener {
        void onSuccess(RequestContext context, Request request, int code, Headers headers, String body);

        void onFailure(RequestContext context, Request request, String error);

        void onProgress(RequestContext context, String url, long done, long total);
    }
}
