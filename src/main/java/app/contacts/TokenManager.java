/*
 * Acts as an OkHttp interceptor that attaches an API access token to outgoing requests. Before
 * each request that does not carry the opt-out marker header, refreshAccessToken checks isValid.
 * When the token is not valid, it posts the account's domain, extension and SIP password to the
 * verify endpoint. It then stores the returned token, session id, expiry time and API version, and
 * updates the voicemail number when it changes. token, sessionId, expiryTime and context are
 * inherited fields shared through the singleton by every request.
 */
package app.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager extends ExpiringInterceptor {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile TokenManager instance;
    public final Charset utf8Charset = Charset.forName("UTF-8");
    public final String logTag = TokenManager.class.getSimpleName();

    private String apiVersion;

    /**
     * Every call stores the passed context, even after the instance exists, so the next refresh
     * uses the most recent caller's context.
     */
    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager();
                    instance.context = context;
                }
            }
        }
        instance.context = context;
        return instance;
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Synchronized on the instance, so concurrent requests that find an invalid token wait for one
     * verify call instead of each making their own. Returns isValid() after the attempt; network
     * and parse errors are only logged.
     */
    public boolean refreshAccessToken() {
        synchronized (this) {
            if (!isValid()) {
                String url = PbxApi.buildApiUrl("/api/account/extension/sip/verify");
                // reset() on sign-out drops the context; the next sign-in uses the application's
                if (context == null) {
                    context = PortApplication.getAppContext();
                }
                if (url != null && context != null) {
                    // A separate client with short timeouts: 2 s to connect and 5 s to read. It
                    // has no interceptors added, so the verify call does not pass back through
                    // intercept.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(2, TimeUnit.SECONDS)
                            .sslSocketFactory(HttpClient.createSslSocketFactory(), HttpClient.defaultTrustManager())
                            .hostnameVerifier(HttpClient.defaultHostnameVerifier())
                            .readTimeout(5, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();

                    JSONObject jsonRequest;
                    try {
                        jsonRequest = new JSONObject();
                        Account account = AccountManager.getAccount(context);
                        // With no account, an empty JSON object is posted.
                        if (account != null) {
                            jsonRequest.put("domain", account.getDomain());
                            jsonRequest.put("extension_number", account.getUserName());
                            jsonRequest.put("sip_password", account.getPassword());
                        }

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        RequestBody body = RequestBody.create(HttpClient.jsonMediaType, jsonRequest.toString());
                        Request request = HttpClient.newRequestBuilder(headers).url(url).post(body)
                                .addHeader("Connection", "close")
                                .build();
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String jsonString = response.body().string();
                            try {
                                JSONObject result = new JSONObject(jsonString);
                                // Fields are assigned in order, so a missing later key such as
                                // api_version throws after the token and expiry are already
                                // stored.
                                token = result.getString("access_token");
                                int expires = result.getInt("expires");
                                this.sessionId = result.getString("id");
                                // expires is in seconds: an expires of 3600 gives now + 3,600,000
                                // − 500 ms, so the token counts as expired half a second early.
                                expiryTime = System.currentTimeMillis() + expires * 1000 - 500;
                                Object voicemailObj = HttpClient.optValue(result, "voicemail_number", null);
                                String voicemailNumber = voicemailObj != null ?
                                        voicemailObj.toString() : null;
                                if (TextUtils.isEmpty(voicemailNumber)) {
                                    // A missing or empty voicemail_number falls back to "999".
                                    voicemailNumber = "999";
                                }
                                // The account row is written only when the number differs from the
                                // stored one.
                                if (account != null && !voicemailNumber.equals(account.getVoicemail())) {
                                    account.setVoicemail(voicemailNumber);
                                    Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getId());
                                    ContentValues values = new ContentValues();
                                    values.put("voicemail", voicemailNumber);
                                    Context appContext = PortApplication.getAppContext();
                                    if (appContext != null) {
                                        appContext.getContentResolver().update(uri, values, null, null);
                                    }
                                }
                                apiVersion = result.getString("api_version");
                            } catch (JSONException e) {
                            }

                            // Runs after every successful HTTP response, even when the JSON above
                            // failed to parse.
                            BillingRequest balanceRequest = ProviderRegistry.createBillingRequest();
                            if (balanceRequest != null) {
                                balanceRequest.fetch(null, context, null);
                            }
                        } else {
                            // Closes the unread body so the connection is released.
                            response.close();
                        }
                    } catch (Exception e) {
                        PortApplication.getEngine().log(logTag, e.toString());
                    }
                }
            } else {
                PortApplication.getEngine().log(logTag, "refreshToken available");
            }
        }
        return isValid();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request newRequest;
        // requests carrying this header with "no" are sent without an access token
        String internal = chain.request().header("532xcjfhsasf");
        if (internal != null && internal.equals("no")) {
            newRequest = chain.request().newBuilder().removeHeader("532xcjfhsasf").build();
        } else {
            Request.Builder builder = chain.request().newBuilder().removeHeader("532xcjfhsasf");
            refreshAccessToken();
            if (TextUtils.isEmpty(token)) {
                // When no token could be obtained, a random UUID is sent instead, so the header is
                // never empty.
                token = UUID.randomUUID().toString();
            }
            // The same token is sent under both header spellings.
            builder.addHeader("access-token", token);
            builder.addHeader("access_token", token);
            newRequest = builder.build();
        }
        return chain.proceed(newRequest);
    }
}
