/*
 * Holds a token with its session id, context and an expiry time in epoch milliseconds. isValid
 * accepts the token only while the expiry is set and not yet passed and the token is non-empty.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Interceptor;

/**
 * Interceptor that keeps a token together with its expiry time.
 */
public abstract class ExpiringInterceptor implements Interceptor {
    String token = null;
    Context context;
    String sessionId = null;
    long expiryTime = 0;

    public void clearExpiry() {
        this.expiryTime = 0;
    }

    public void reset() {
        clearExpiry();
        this.token = null;
        this.context = null;
    }

    public abstract String getApiVersion();

    public boolean isValid() {
        return this.expiryTime != 0 &&
                this.expiryTime >= System.currentTimeMillis() &&
                !TextUtils.isEmpty(token);
    }
}
