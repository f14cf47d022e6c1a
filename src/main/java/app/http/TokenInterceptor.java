/*
 * Keeps one bearer token for the current account and, as an OkHttp interceptor, adds it to each
 * request it sees. Before every request, intercept calls refreshToken, which checks the token with
 * TokenValidator. If that check fails, refreshToken logs in with the account's username and
 * password through a new OkHttpClient and stores the token from the answer's data object.
 * Refreshes are serialized on the instance lock, and the token field is shared by every thread
 * that uses the singleton.
 */
package app.http;

import android.content.Context;
import android.util.Log;

import com.ellazo.PortApplication;

import com.ellazo.manager.AccountManager;

import com.ellazo.manager.Account;

import app.contacts.ExpiringInterceptor;
import app.contacts.HttpClient;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import auth.TokenValidator;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenInterceptor extends ExpiringInterceptor {

    /**
     * Double-checked locking; volatile makes the fully built instance visible to threads that skip
     * the synchronized block.
     */
    private static volatile TokenInterceptor instance = null;
    private String serviceId = "zagc-dbfs-ict";
    public final String tag = TokenInterceptor.class.getSimpleName();
    /**
     * Changed only by a login answer that carries a token, or to an empty string by clearExpiry.
     * intercept sends whatever value it holds, even after a failed refresh.
     */
    private String bearerToken = null;
    private final String usernameKey = "username";
    private final String passwordKey = "password";


    private TokenInterceptor() {
    }


    public static TokenInterceptor getInstance() {
        if (instance == null) {
            synchronized(TokenInterceptor.class) {
                if (instance == null) {
                    instance = new TokenInterceptor();
                }
            }
        }
        return instance;
    }


    @Override
    public void clearExpiry() {
        bearerToken = "";
    }

    /**
     * Valid means TokenValidator.validate() returned without throwing; any exception counts as
     * invalid.
     */
    @Override
    public boolean isValid() {
        boolean valid = false;

        try {
            TokenValidator validator = new TokenValidator(bearerToken);
            validator.validate();
            valid = true;

        } catch (Exception e) {

        }

        return valid;
    }

    @Override
    public String getApiVersion() {
        return null;
    }

    /**
     * The whole check-and-login holds the instance lock, so concurrent requests that find the
     * token invalid wait, then see the token stored by the first one. The result is checked again
     * after the lock is released, and it stays false when there is no account, no login URL or no
     * token in the answer.
     */
    public boolean refreshToken() {

        synchronized (this)  {
            if (!isValid()) {
                Context context = PortApplication.getAppContext();
                Account account = AccountManager.getCurrentAccount(context);

                HashMap<String, String> headers = new HashMap<String, String>();
                URL loginUrl = null;
                if (account != null) {
                    String domain = account.getDomain();
                    loginUrl = ApiClient.getInstance().getLoginUrl(domain);
                }
                if (loginUrl != null && context != null) {
                    // The new client has no interceptors, so the login request never runs
                    // intercept and cannot recurse into refreshToken. It reuses ApiClient's TLS
                    // helpers and sets a 5 s connect timeout.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                            .sslSocketFactory(ApiClient.createSslSocketFactory(), ApiClient.defaultTrustManager())
                            .hostnameVerifier(ApiClient.defaultHostnameVerifier());
                    OkHttpClient okHttpClient = builder.build();

                    Response response;
                    try {
                        JSONObject params = new JSONObject();
                        if (account != null) {
                            params.put("username", account.getUserName());
                            params.put("password", account.getPassword());
                        }

                        headers.put("Content-Type", "application/json");
                        RequestBody body = RequestBody.create(HttpClient.jsonMediaType, params.toString());

                        Call call = okHttpClient.newCall(HttpClient.newRequestBuilder(headers).url(loginUrl).post(body)
                                .addHeader("Connection", "close")
                                .build());

                        response = call.execute();
                        if (response.isSuccessful()) {
                            String respondStr = response.body().string();
                            Log.d("ServerGetter", "login response received");
                            try {
                                JSONObject responseJson = new JSONObject(respondStr);
                                // getInt only checks that a numeric code is present and does not
                                // compare its value. A missing code, data or token lands in the
                                // empty catch and leaves bearerToken unchanged.
                                responseJson.getInt("code");
                                JSONObject jsonData = responseJson.getJSONObject("data");
                                bearerToken = jsonData.getString("token");
                            } catch (Exception e) {
                            }
                        } else {
                            // For a non-2xx answer the response is closed and the token stays as
                            // it was.
                            response.close();
                        }

                    } catch (Exception e) {
                        PortApplication.getEngine().log(tag, e.toString());
                    }
                }
            } else {
                PortApplication.getEngine().log(tag, "refreshToken available");
            }

        }
        return isValid();
    }


    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Runs on the OkHttp thread for each request, so a request can block while another
        // thread's login holds the lock.
        refreshToken();
        Request.Builder builder = chain.request().newBuilder();
        // Strips any header of that name from the request before the Authorization header is
        // added.
        builder.removeHeader("532xcjfhsasf");
        builder.addHeader("Authorization", "Bearer "+bearerToken);
        return chain.proceed(builder.build());
    }

}
