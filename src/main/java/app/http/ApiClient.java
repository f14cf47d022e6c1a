/*
 * Sends HTTP requests through one OkHttpClient and hands each outcome to a listener by posting it
 * onto a dedicated HandlerThread's queue. sendRequest picks one of three enqueue methods by an int
 * code. Each enqueue method builds its headers with newRequestBuilder, stores the Call in
 * pendingCalls under a random UUID that it returns, and removes that entry when OkHttp reports
 * back. The post and download methods build requests the same way but do not use pendingCalls, and
 * executeSync blocks its caller instead of using the handler. The static TLS helpers that build
 * the client here are also called by TokenInterceptor for its login client.
 */
package app.http;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import app.contacts.HttpClient;
import app.contacts.TokenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Singleton wrapper around one shared OkHttpClient. Every call passes through TokenManager,
 * and every listener callback is delivered on one background thread, not the main thread.
 */
public class ApiClient {

    /**
     * Content type for the empty body in enqueuePost and for the JSON body of post(…, JSONObject,
     * …).
     */
    public final static MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private final static String tag = ApiClient.class.getSimpleName();

    /**
     * Built once in the constructor and shared by every request method, so all requests share its
     * timeouts, interceptor and connection pool.
     */
    private OkHttpClient client;
    /**
     * Bound to workerThread's looper, so posted runnables run one at a time in the order they were
     * posted.
     */
    private Handler handler;
    private HandlerThread workerThread;

    /**
     * Calls in flight, keyed by the UUID that the enqueue methods return; both callbacks remove
     * the entry. A concurrent map is needed because puts happen on the caller's thread and removes
     * happen on OkHttp's dispatcher threads.
     */
    ConcurrentHashMap<String, Call> pendingCalls = new ConcurrentHashMap<>();


    /**
     * Paths relative to the server root, which buildUrl joins to an account domain.
     */
    private String loginPath = "api2/user/login";
    private String sipAccountPath = "api2/common/sip/account";
    private String activeAddressPath = "api2/config/address/sip/active";


    /**
     * Sets a 2 s connect timeout and a 1 s read timeout and installs the TLS helpers below. The
     * worker thread must be started before the Handler is created, because getLooper returns null
     * for a thread that is not running.
     */
    protected ApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .addInterceptor(TokenManager.getInstance(PortApplication.getAppContext()))
                .sslSocketFactory(createSslSocketFactory(), defaultTrustManager())
                .hostnameVerifier(defaultHostnameVerifier());
        client = builder.build();
        workerThread = new HandlerThread("zauc");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }


    /**
     * Lazy holder: the JVM initializes INSTANCE once, thread-safely, on the first getInstance
     * call, so the client and the thread are created only when first needed.
     */
    private static class InstanceHolder {
        private final static ApiClient INSTANCE = new ApiClient();

        static ApiClient getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    /**
     * The platform's default verifier, so host names are checked.
     */
    public static HostnameVerifier defaultHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }


    public static ApiClient getInstance() {
        return InstanceHolder.getInstance();
    }


    private URL buildUrl(String domain, String path) {
        if (!TextUtils.isEmpty(domain)) {
            if (!domain.startsWith("https://")) domain = "https://" + domain;
            if (!domain.endsWith("/")) domain = domain + "/";
        }
        String p = domain + path;
        URL url = null;
        try {
            url = new URL(p);
        } catch (Exception e) {

        }
        return url;
    }

    public  URL getLoginUrl(String domain) {
        return buildUrl(domain, loginPath);
    }

    public URL getActiveAddressUrl(String domain) {
        return buildUrl(domain, activeAddressPath);
    }

    /**
     * Returns the id from the chosen enqueue method, which is the key of the call in pendingCalls.
     * A method code other than 0, 1 or 2 sends nothing, never calls the listener and returns null.
     */
    public <T> String sendRequest(
            final HttpClient.RequestContext requestContext, String url, int method, HashMap<String, String> headers, HashMap<String, String> params,
            final HttpClient.ResponseListener listener) {

        String result = null;
        // 0: GET with query, 1: POST with query and empty JSON body, 2: POST with form body
        switch (method) {
            case 0:
                result = enqueueGet(requestContext, url, headers, params, listener);
                break;
            case 1:
                result = enqueuePost(requestContext, url, headers, params, listener);
                break;
            case 2:
                result = enqueuePostForm(requestContext, url, headers, params, listener);
                break;
        }
        return result;
    }


    /**
     * Posts the failure to the worker thread. request is null when the request could not be built,
     * and a null listener makes the posted runnable do nothing.
     */
    private <T> void dispatchFailure(
            final HttpClient.RequestContext requestContext, final Request request, final String error,
            final HttpClient.ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(requestContext, request, error);
                }
            }
        });
    }


    /**
     * Same hand-off for a 2xx answer. The body arrives already read into a String, so the listener
     * never touches the OkHttp Response.
     */
    private <T> void dispatchSuccess(
            final HttpClient.RequestContext requestContext, final Request request, final int statusCode, final Headers headers, final String body,
            final HttpClient.ResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(requestContext, request, statusCode, headers, body);
                }
            }
        });
    }


    /**
     * The id is created before any work and returned in every case. If building the request
     * throws, the catch reports the exception text with a null request and nothing is stored in
     * pendingCalls.
     */
    private <T> String enqueueGet(
            final HttpClient.RequestContext requestContext, final String url, HashMap<String, String> headers, HashMap<String, String> params,
            final HttpClient.ResponseListener listener) {

        final String requestId = UUID.randomUUID().toString();
        final Request request;
        final Call call;
        HashMap<String, String> realHeader = headers;

        if (headers == null) realHeader = new HashMap<>();

        try {
            String fullURl = buildFullUrl(url, params);
            request = newRequestBuilder(realHeader)
                    .url(fullURl)
                    .build();
            call = client.newCall(request);
            // Stored before enqueue, so the entry already exists when either callback removes it.
            pendingCalls.put(requestId, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pendingCalls.remove(requestId);
                    // The error text is "access error:" plus the exception message, or "access
                    // error." when the exception has no message.
                    String msg = "access error";
                    if (e != null && e.getMessage() != null) {
                        msg += ":" + e.getMessage();
                    } else {
                        msg += ".";
                    }
                    forwardFailure(ApiClient.this, requestContext, call.request(), msg, listener);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pendingCalls.remove(requestId);
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and closes it, so this path
                        // needs no explicit close.
                        String body = response.body().string();

                        PortApplication.getEngine().log(getTag(), call.request().url() + "headers:" +response.headers().toString());
                        forwardSuccess(ApiClient.this, requestContext, call.request(), response.code(), response.headers(), body, listener);
                    } else {
                        // Closing releases the connection. The listener hears only "server error";
                        // the status code and body are not passed on.
                        response.close();
                        forwardFailure(ApiClient.this, requestContext, call.request(), "server error", listener);
                    }
                }
            });

        } catch (Exception e) {
            PortApplication.getEngine().log(tag, e.toString());
            dispatchFailure(requestContext, null, e.toString(), listener);
        }

        return requestId;
    }


    /**
     * Like enqueueGet, but sends a POST whose params are in the query string and whose body is
     * empty with the JSON content type. A transport failure reports e.toString() instead of the
     * "access error" text.
     */
    private <T> String enqueuePost(
            final HttpClient.RequestContext requestContext, final String url,HashMap<String, String> headers, HashMap<String, String> params,
            final HttpClient.ResponseListener listener) {
        final Call call;
        if (headers == null) {
            headers = new HashMap<>();
        }
        final String requestId = UUID.randomUUID().toString();
        try {
            String fullUrl = buildFullUrl(url, params);
            RequestBody body = RequestBody.create(jsonMediaType, "");
            Request request = newRequestBuilder(headers)
                    .url(fullUrl)
                    .post(body)
                    .build();
            call = client.newCall(request);
            pendingCalls.put(requestId, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pendingCalls.remove(requestId);
                    forwardFailure(ApiClient.this, requestContext, call.request(), e.toString(), listener);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pendingCalls.remove(requestId);
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        PortApplication.getEngine().log(getTag(), call.request().url() + "headers:" +response.headers().toString());
                        forwardSuccess(ApiClient.this, requestContext, call.request(), response.code(), response.headers(), body, listener);
                    } else {
                        response.close();
                        forwardFailure(ApiClient.this, requestContext, call.request(), "server error", listener);
                    }
                }
            });

        } catch (Exception e) {
            PortApplication.getEngine().log(tag, e.toString());
            dispatchFailure(requestContext, null, e.toString(), listener);
        }

        return requestId;
    }


    /**
     * Sends params as a form-encoded body and uses url unchanged, with no query string. A null
     * params map throws NullPointerException in the key loop, which the catch turns into an
     * immediate failure with a null request.
     */
    private <T> String enqueuePostForm(
            final HttpClient.RequestContext requestContext, final String url, HashMap<String, String> headers, HashMap<String, String> params,
            final HttpClient.ResponseListener listener) {
        final Call call;
        if (headers == null) {
            headers = new HashMap<>();
        }
        final String requestId = UUID.randomUUID().toString();

        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String key : params.keySet()) {
                formBuilder.add(key, params.get(key));

            }
            RequestBody requestBody = formBuilder.build();
            Request request = newRequestBuilder(headers)
                    .url(url)
                    .post(requestBody)
                    .build();
            call = client.newCall(request);
            pendingCalls.put(requestId, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pendingCalls.remove(requestId);
                    // The listener gets only "access error"; the exception text goes to the
                    // application engine's log after the failure is posted.
                    forwardFailure(ApiClient.this, requestContext, call.request(), "access error", listener);
                    PortApplication.getEngine().log(getTag(), e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pendingCalls.remove(requestId);
                    if (response.isSuccessful()) {
                        String resBody = response.body().string();
                        PortApplication.getEngine().log(getTag(), call.request().url() + "headers:" +response.headers().toString());
                        forwardSuccess(ApiClient.this, requestContext, call.request(), response.code(), response.headers(), resBody, listener);
                    } else {
                        response.close();
                        forwardFailure(ApiClient.this, requestContext, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception e) {
            PortApplication.getEngine().log(tag, e.toString());
            dispatchFailure(requestContext, null, e.toString(), listener);
        }

        return requestId;
    }


    /**
     * With null or empty params, url comes back unchanged; otherwise "?" and the encoded pairs are
     * appended.
     */
    static String buildFullUrl(String url, HashMap<String, String> params) {
        String param = encodeParams(params);
        String real = url;

        if (!TextUtils.isEmpty(param)) {
            real = String.format("%s?%s", url, param.toString());
        }
        return real;
    }


    /**
     * Joins key=value pairs with '&' in HashMap iteration order, which is unspecified. Only values
     * are URL-encoded and keys go in raw; for example, {q="a b"} gives "q=a+b". A null value makes
     * URLEncoder.encode throw NullPointerException out of this method.
     */
    static String encodeParams(HashMap<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    builder.append(String.format("&%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
            // Each pair was written with a leading '&'; this drops the first one, and is skipped
            // when nothing was appended.
            if (builder.length() > 0) {
                builder.deleteCharAt(0);
            }
        }

        return builder.toString();
    }

    /**
     * Starts every request with the fixed device and app headers, then adds the caller's.
     * addHeader appends rather than replaces, so a caller header with one of these names is sent
     * twice.
     */
    public static Request.Builder newRequestBuilder(HashMap<String, String> headers) {
        Request.Builder builder = new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("platform", "2")
                .addHeader("phoneModel", Build.MODEL)
                .addHeader("systemVersion", Build.VERSION.RELEASE)
                .addHeader("appVersion", "3.2.0");
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }
        return builder;
    }


    /**
     * Wraps the single trust manager in the array that SSLContext.init expects.
     */
    private static TrustManager[] defaultTrustManagers() {
        return new TrustManager[]{defaultTrustManager()};
    }

    /**
     * The default X509TrustManager from the system trust store, which init(null) selects, plus
     * any store named by HttpClient.addTrustStore's setting. It
     * throws if the platform offers no X509 manager.
     */
    public static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return HttpClient.addTrustStore((X509TrustManager) manager);
                }
            }
            throw new IllegalStateException("no X509TrustManager available");
        } catch (GeneralSecurityException | IOException ex) {
            // Checked setup errors become unchecked, so a failure here surfaces while the
            // ApiClient singleton or TokenInterceptor's login client is being built.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Uses no client key managers (the null argument), the trust manager from defaultTrustManager
     * and a fresh SecureRandom. Any failure is rethrown unchecked.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, defaultTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Static relays used by the anonymous Callback classes; they take the ApiClient explicitly and
     * call its instance dispatch methods.
     */
    static void forwardFailure(ApiClient client, HttpClient.RequestContext requestContext, Request request, String error, HttpClient.ResponseListener listener) {
        client.dispatchFailure(requestContext, request, error, listener);
    }

    static void forwardSuccess(ApiClient client, HttpClient.RequestContext requestContext, Request request, int statusCode, Headers headers, String body, HttpClient.ResponseListener listener) {
        client.dispatchSuccess(requestContext, request, statusCode, headers, body, listener);
    }

    /**
     * Requests made directly on this client share its interceptor and timeouts, but their
     * callbacks are not routed to the worker thread.
     */
    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * Blocking GET (method 0) on the caller's thread. Returns the body of a 2xx answer, else null.
     */
    public String executeSync(String url, int method, HashMap<String, String> headers, HashMap<String, String> params) {
        try {
            // headers may be null, and params become a query string as in enqueueGet.
            Request request = newRequestBuilder(headers).url(buildFullUrl(url, params)).build();
            Response response = client.newCall(request).execute();
            try {
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                // Closes the response on both branches, including the null return for a non-2xx
                // answer.
                response.close();
            }
        } catch (Exception e) {
            // Any failure, such as a network error or a malformed url, is logged and becomes null,
            // so a null result does not tell a transport error apart from a non-2xx answer.
            PortApplication.getEngine().log(tag, e.toString());
            return null;
        }
    }

    /**
     * POST with a JSON body; the answer goes to the listener like sendRequest's.
     */
    public void post(final HttpClient.RequestContext requestContext, String url, HashMap<String, String> headers, JSONObject body,
                     final HttpClient.ResponseListener listener) {
        // body must not be null; otherwise toString() throws on the caller's thread before any
        // request exists.
        post(requestContext, url, headers, RequestBody.create(jsonMediaType, body.toString()), listener);
    }

    /**
     * POST with any body, e.g. an upload's UploadRequestBody; the answer goes to the listener like sendRequest's.
     */
    public void post(final HttpClient.RequestContext requestContext, String url, HashMap<String, String> headers, RequestBody body,
                     final HttpClient.ResponseListener listener) {
        // No id is returned and nothing goes into pendingCalls. Errors while building the request,
        // such as a malformed url, throw to the caller instead of reaching the listener.
        Request request = newRequestBuilder(headers).url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null exception message gives the text "access error:null".
                forwardFailure(ApiClient.this, requestContext, call.request(), "access error:" + e.getMessage(), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    forwardSuccess(ApiClient.this, requestContext, call.request(), response.code(), response.headers(), response.body().string(), listener);
                } else {
                    response.close();
                    forwardFailure(ApiClient.this, requestContext, call.request(), "server error", listener);
                }
            }
        });
    }

    /**
     * GET of a file into path. The listener hears the bytes written through onProgress, and the
     * answer's body is the path; a failed download leaves no file.
     */
    public void download(final HttpClient.RequestContext requestContext, final String url, final String path,
                         final HttpClient.ResponseListener listener) {
        // Built with no extra headers; as in post, a malformed url throws here on the caller's
        // thread.
        client.newCall(newRequestBuilder(null).url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                forwardFailure(ApiClient.this, requestContext, call.request(), "access error:" + e.getMessage(), listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The file is opened before the status is checked, so for a non-2xx answer it is
                // created and then deleted by the catch.
                File file = new File(path);
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    if (!response.isSuccessful()) {
                        throw new IOException("server error");
                    }
                    // OkHttp reports -1 when the length is unknown, and that value is passed to
                    // onProgress as total.
                    final long total = response.body().contentLength();
                    long done = 0;
                    byte[] buffer = new byte[2048];
                    // Each chunk posts one onProgress with the running count; for a 5000-byte body
                    // the last call reports 5000 written.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        // A final copy of the running count, so each lambda captures the value for
                        // its own chunk.
                        final long written = done += n;
                        if (listener != null) {
                            handler.post(() -> listener.onProgress(requestContext, url, written, total));
                        }
                    }
                } catch (IOException e) {
                    // By the time the catch runs, try-with-resources has already closed both
                    // streams. The thrown "server error" and any read or write error all delete
                    // the file and report e.getMessage().
                    file.delete();
                    forwardFailure(ApiClient.this, requestContext, call.request(), e.getMessage(), listener);
                    return;
                }
                // Posted after every progress runnable on the same handler, so the listener sees
                // all progress calls before onSuccess, with the path as the body.
                forwardSuccess(ApiClient.this, requestContext, call.request(), response.code(), response.headers(), path, listener);
            }
        });
    }

    /**
     * Major and minor parts of an api_version such as "12.7"; 0 when absent or not a number.
     */
    public int getMajorVersion(String version) {
        return versionPart(version, 0);
    }

    public int getMinorVersion(String version) {
        return versionPart(version, 1);
    }

    /**
     * Splits on literal dots: "12.7" gives 12 for index 0 and 7 for index 1. "12" has no index 1
     * and a null version throws, and both cases return 0.
     */
    private static int versionPart(String version, int index) {
        try {
            return Integer.parseInt(version.split("\\.")[index].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The value under key, or def when the key is absent or JSON null.
     */
    public static Object optValue(JSONObject json, String key, Object def) {
        return json.isNull(key) ? def : json.opt(key);
    }

    static String getTag() {
        return tag;
    }
}
